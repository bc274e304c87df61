// Stand-in for Google Maps' GoogleMapOptions: keeps the initial settings the app gives a new map.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    boolean scrollGesturesEnabled = true;

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        return this;
    }
}
