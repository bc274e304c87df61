// Stand-in for Google Maps' Marker: keeps a marker's title, position, icon, anchor and flatness; the map that made it handles removal and its info window.
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final LatLng position;
    private final String title;
    private final boolean flat;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;

    /** Only a map makes markers (GoogleMap.addMarker). */
    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        flat = options.flat;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void remove() {
        onRemove();
    }

    public void showInfoWindow() {
        onShowInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return onIsInfoWindowShown();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    // Read back by a run: what a renderer would draw.
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isFlat() {
        return flat;
    }

    // Supplied by the map that made this marker.
    protected abstract void onRemove();

    protected abstract void onShowInfoWindow();

    protected abstract boolean onIsInfoWindowShown();
}
