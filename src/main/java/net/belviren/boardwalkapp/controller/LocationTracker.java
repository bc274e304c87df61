/*
 * A singleton location listener that stores the latest fix and decides whether the device has
 * moved significantly since the last significant fix. Each update sends a local
 * "current-location-updated-intent" with a boolean significant-change extra, which PageManager
 * uses to refetch pages.
 */
package net.belviren.boardwalkapp.controller;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

import java.util.Date;

public class LocationTracker implements LocationListener {

    private static LocationTracker instance;
    private Location currentLocation;
    private Location significantLocation;
    private Date significantLocationTime;

    public static synchronized LocationTracker getInstance() {
        if (instance == null) instance = new LocationTracker();
        return instance;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * A change is significant when a fix appears or disappears. It is also significant when both
     * more than the configured minimum seconds and more than the minimum meters have passed.
     * Example: with 60 s and 100 m, a fix 90 s later and 150 m away counts, while one 30 s later
     * and 500 m away does not.
     */
    public void updateLocation(Location location) {
        currentLocation = location;
        // If now discovered a significant location change, trigger a fetch
        Date time = new Date();
        boolean changeSignificantLocation = false;
        if ((significantLocation == null && location != null) || (significantLocation != null && location == null)) {
            changeSignificantLocation = true;
        } else if (location != null && significantLocation != null) {
            double distanceRequired = BoardwalkApplication.getInstance().getConfig().getSignificantMoveMinMeters();
            double timeRequired = BoardwalkApplication.getInstance().getConfig().getSignificantMoveMinSeconds();
            // The milliseconds are divided as longs before the conversion to double, so 1999 ms
            // counts as 1 second.
            double timeElapsed = (time.getTime() - significantLocationTime.getTime()) / 1000;
            double distanceChange = location.distanceTo(significantLocation);

            if ((timeElapsed > timeRequired) && (distanceChange > distanceRequired)) {
                changeSignificantLocation = true;
            }
        }
        if (changeSignificantLocation) {
            significantLocation = location;
            significantLocationTime = time;
            Log.d("BW", "SIGNIFICANT LOCATION CHANGE");
        }
        Intent intent = new Intent("current-location-updated-intent");
        intent.putExtra("significant-location-change-intent-extra", changeSignificantLocation);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

}
