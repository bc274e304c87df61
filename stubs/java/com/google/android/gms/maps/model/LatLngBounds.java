// Stand-in for Google Maps' LatLngBounds: a south-west/north-east box that can say whether it holds a point.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Google Maps rejects northeast south of southwest; not here.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** True if the point lies in the box; a box whose west edge is east of its east edge crosses the antimeridian. */
    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }
}
