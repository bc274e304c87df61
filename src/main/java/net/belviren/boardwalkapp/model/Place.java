/*
 * Parse "Place" record with a name, geo point, address, about text, route short name and place
 * type. It counts as complete when it has a name, location and type. Its color comes from the
 * type, with a gray fallback, and it measures straight-line distance from an Android Location.
 */
package net.belviren.boardwalkapp.model;

import android.graphics.Color;
import android.location.Location;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

@ParseClassName("Place")
public class Place extends ParseObject {

    public String getName() {
        return getString("name");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    public String getAddress() {
        return getString("address");
    }

    public String getAbout() {
        return getString("about");
    }

    public String getRouteShortName() {
        return getString("routeShortName");
    }

    public PlaceType getPlaceType() {
        return (PlaceType)getParseObject("placeType");
    }

    public boolean isComplete() {
        if (getName() == null || getLocation() == null || getPlaceType() == null) return false;
        return true;
    }

    public int getColor() {
        PlaceType placeType = getPlaceType();
        // Opaque gray (88, 88, 88) when no place type is linked.
        return placeType == null ? Color.argb(255, 88, 88, 88) : placeType.getColor();
    }

    public float distanceFrom(Location location) {
        // -1 marks an unknown distance, since a real distance is never negative.
        if (location == null) return -1;
        Location placeLocation = new Location("");
        placeLocation.setLatitude(getLocation().getLatitude());
        placeLocation.setLongitude(getLocation().getLongitude());
        // The result is in meters, as Location.distanceTo returns.
        return location.distanceTo(placeLocation);
    }
}
