// Stand-in for Google Maps' CameraUpdate: holds a camera move for the map to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final CameraPosition position; // a whole new position, or null
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder()
                .target(target)
                .zoom(zoom)
                .tilt(current.tilt)
                .bearing(current.bearing)
                .build();
    }
}
