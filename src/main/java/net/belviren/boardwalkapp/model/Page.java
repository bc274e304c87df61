/*
 * Parse "Page" record holding what one card shows: a type string, photos in up to three sizes, an
 * optional place, deal text, a pass and four corner badges. isValid decides whether a page can be
 * shown. prefetch starts background downloads of the best photo, any badges and the place-type
 * icon, once per instance.
 */
package net.belviren.boardwalkapp.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.apache.commons.lang3.StringUtils;

@ParseClassName("Page")
public class Page extends ParseObject {
    /**
     * Set by the first prefetch call on this instance, so later calls return at once.
     */
    private boolean fetched = false;

    public boolean isValid() {
        // A page needs a base photo and a type; a place page also needs a complete place with
        // name, location and place type.
        if (getPhoto() == null || getType() == null) return false;
        if (getType().equals("place") && (getPlace() == null || !getPlace().isComplete())) return false;
        return true;
    }

    public String getTitle() {
        String title = getString("title");
        // Falls back to the place name when no title is stored; the result can still be null.
        if (title == null && getPlace() != null) {
            title = getPlace().getName();
        }
        return title;
    }

    public Place getPlace() {
        return (Place)getParseObject("place");
    }

    public String getDealText() {
        return getString("dealText");
    }

    public boolean hasDealText() {
        // True when the deal text is not blank.
        return StringUtils.isNotBlank(getDealText());
    }

    public boolean hasPkPass() {
        return getPkPass() != null;
    }

    public synchronized void prefetch() {
        if (fetched) return;
        fetched = true;

        // Prefers the large photo over the base one; data already in memory is not requested
        // again.
        ParseFile bestPhoto = getBestPhoto();
        if (!bestPhoto.isDataAvailable()) bestPhoto.getDataInBackground();

        if (getPageBadgeNW() != null) getPageBadgeNW().prefetchImage();
        if (getPageBadgeNE() != null) getPageBadgeNE().prefetchImage();
        if (getPageBadgeSW() != null) getPageBadgeSW().prefetchImage();
        if (getPageBadgeSE() != null) getPageBadgeSE().prefetchImage();

        if (getPlace() != null && getPlace().getPlaceType() != null) {
            getPlace().getPlaceType().prefetchIcon();
        }
    }

    /**
     * Example: with both photo750 and photo set, this returns photo750; with only photo set, it
     * returns photo.
     */
    public ParseFile getBestPhoto() {
        if (getLargePhoto() != null) return getLargePhoto();
        return getPhoto();
    }

    /**
     * Thumbnail order is photo166, then photo750, then photo.
     */
    public ParseFile getThumbnail() {
        if (getSmallPhoto() != null) return getSmallPhoto();
        return getBestPhoto();
    }

    public ParseFile getPhoto() {
        return getParseFile("photo");
    }

    public ParseFile getLargePhoto() {
        return getParseFile("photo750");
    }

    public ParseFile getSmallPhoto() {
        return getParseFile("photo166");
    }

    public PageBadge getPageBadgeNE() {
        return (PageBadge)getParseObject("pageBadgeNE");
    }

    public PageBadge getPageBadgeNW() { return (PageBadge)getParseObject("pageBadgeNW"); }

    public PageBadge getPageBadgeSE() { return (PageBadge)getParseObject("pageBadgeSE"); }

    public PageBadge getPageBadgeSW() { return (PageBadge)getParseObject("pageBadgeSW"); }

    public String getType() {
        return getString("type");
    }

    public double getMagnetism() {
        return getDouble("magnetism");
    }

    public int getMagnetismRepeat() {
        return getInt("magnetismRepeat");
    }

    /**
     * isPlace and isPlacePage give the same answer; both compare the type with "place".
     */
    public boolean isPlace() {
        return getType().equals("place");
    }
    public boolean isPlacePage() {
        return getType().equals("place");
    }

    public PKPass getPkPass() {
        return (PKPass)getParseObject("pkpass");
    }

    /**
     * Only the location-services and update-app types count as instructions; instructSwipe does
     * not.
     */
    public boolean isInstruction() {
        return isInstructLocationServices() || isInstructUpdateApp();
    }
    public boolean isInstructUpdateApp() {
        return getType().equals("instructUpdateApp");
    }
    public boolean isInstructLocationServices() {
        return getType().equals("instructLocationServices");
    }
    public boolean isInstructSwipe() {
        return getType().equals("instructSwipe");
    }
}
