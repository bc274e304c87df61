package net.belviren.boardwalkapp.model;

/**
 * One row of the navigation drawer: a title and an icon, with an optional counter.
 */
public class DrawerItem {
    private String title;
    private int iconResource;
    private String counterText;

    public DrawerItem(String title, int iconResource) {
        this.title = title;
        this.iconResource = iconResource;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    /**
     * A counter shows only when counterText is non-null, and the constructor leaves it null.
     */
    public boolean hasCounter() {
        return counterText != null;
    }

    public String getCounterText() {
        return counterText;
    }
}
