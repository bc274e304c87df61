/*
 * Turns the straight-line distance between the device's current location and a place into display
 * text or a raw meter count. Both methods build a throwaway Location from the place's coordinates
 * and measure with Location.distanceTo. If either argument is null they return an empty string or
 * -1 instead.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.location.Location;

import org.apache.commons.lang3.StringUtils;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.model.Place;

public class DistanceFormatter {
    public static String describeDistance(Place place, Location currentLocation, Context context) {
        String title = "";
        if (currentLocation != null && place != null) {
            final Location placeLocation = new Location("");
            placeLocation.setLatitude(place.getLocation().getLatitude());
            placeLocation.setLongitude(place.getLocation().getLongitude());
            // The constant converts meters to miles. For example, 200 m gives about 0.1243 mi,
            // which becomes 656 feet on the next line.
            final float milesRaw = currentLocation.distanceTo(placeLocation) * 0.00062137119223733397f;
            final int feet = (int) (milesRaw * 5280);
            // Distances up to 500 feet (about 152 m) are shown in feet; anything farther is shown
            // in miles.
            if (feet <= 500) {
                title = context.getResources().getQuantityString(R.plurals.n_feet, feet, feet);
            } else {
                // The fixed quantity 2 selects the same plural form whatever the distance, while
                // milesRaw fills the format argument.
                title = context.getResources().getQuantityString(R.plurals.n_miles, 2, milesRaw);
            }

            final String routeShortName = place.getRouteShortName();
            if (StringUtils.isNotBlank(routeShortName)) {
                title = title + " • " + routeShortName;
            }
        }
        return title;
    }

    public static float distanceMeters(Place place, Location currentLocation) {
        float retval = -1;
        if (currentLocation != null && place != null) {
            final Location placeLocation = new Location("");
            placeLocation.setLatitude(place.getLocation().getLatitude());
            placeLocation.setLongitude(place.getLocation().getLongitude());
            retval = currentLocation.distanceTo(placeLocation);
        }
        return retval;
    }
}
