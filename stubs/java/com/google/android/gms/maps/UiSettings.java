// Stand-in for Google Maps' UiSettings: keeps which map controls and gestures the app allows.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    /**
     * Scroll, zoom, tilt and rotate share this one flag; the real Maps class keeps each
     * separately.
     */
    private boolean gesturesEnabled;

    UiSettings(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return gesturesEnabled;
    }
}
