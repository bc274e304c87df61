/*
 * Checks LocationTracker two ways: through the whole app, where a fix far enough from the last
 * significant one makes the pages be fetched again, and directly, by feeding updateLocation and
 * recording the significant flag of each broadcast it sends. Distances are made by moving north
 * from the boardwalk at 111320 metres per degree of latitude.
 */
package net.belviren.boardwalkapp.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.model.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The device's fixes, and what a significant move sets off. */
public class LocationTest extends AppTest {

    /**
     * Scans the manager's current pages by title; the pages only change when a fetch replaces
     * them.
     */
    private static boolean hasPage(String title) {
        for (Page page : BoardwalkApplication.getInstance().getPageManager().getPages()) {
            if (title.equals(page.getTitle())) return true;
        }
        return false;
    }

    @Test
    public void aSignificantMoveRefetchesThePages() throws Exception {
        // A minimum of 0 seconds leaves only the 100 m distance to decide a move.
        TestServer.setConfig(new JSONObject().put("significantMoveMinSeconds", 0).put("significantMoveMinMeters", 100));
        String type = placeType(3, 3, 3);
        page("place", "First", place("First", 50, type), null);
        startAppWithLocation();
        Location fix = LocationTracker.getInstance().getCurrentLocation();
        assertEquals(LATITUDE, fix.getLatitude(), 1e-9);
        // Until this config arrives, the default minimum of 400 m would apply.
        waitFor("the config", () -> BoardwalkApplication.getInstance().getConfig().getSignificantMoveMinMeters() == 100);

        // Added only shows up in a fetch made after this point.
        page("place", "Added", place("Added", 60, type), null);
        // More than a second passes since the last significant fix before the moves below.
        Thread.sleep(1100);
        // 50 m is under the 100 m minimum, so there is no refetch and Added stays absent.
        giveLocation(LATITUDE + 50 / 111320.0, LONGITUDE);
        settle(1000);
        assertEquals(false, hasPage("Added"));
        // 500 m passes the minimum, so the pages are fetched again and include Added.
        giveLocation(LATITUDE + 500 / 111320.0, LONGITUDE);
        waitFor("the pages fetched again", () -> hasPage("Added"));
    }

    @Test
    public void aMoveIsSignificantOnlyWhenBothTimeAndDistancePass() throws Exception {
        final List<Boolean> significant = new ArrayList<>();
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as false.
                significant.add(intent.getBooleanExtra("significant-location-change-intent-extra", false));
            }
        }, new IntentFilter("current-location-updated-intent"));
        LocationTracker tracker = LocationTracker.getInstance();
        // Expected flags: the first fix is significant; the 1000 m fix right after passes distance
        // but not time; after time is moved back, the 100 m fix passes time but not distance from
        // the fix at 0; the next 1000 m fix passes both; and the null fix is reported as
        // significant.
        tracker.updateLocation(at(0));
        tracker.updateLocation(at(1000));
        // The last significant time is private, so it is set by reflection to 301 seconds ago,
        // past the time minimum.
        ReflectionHelpers.setField(tracker, "significantLocationTime", new Date(System.currentTimeMillis() - 301 * 1000));
        tracker.updateLocation(at(100));
        tracker.updateLocation(at(1000));
        tracker.updateLocation(null);
        // LocalBroadcastManager delivers on the main looper, so it must idle before the list is
        // read.
        settle(100);
        assertEquals(java.util.Arrays.asList(true, false, false, true, true), significant);
    }

    private static Location at(double metresNorth) {
        Location location = new Location("gps");
        location.setLatitude(LATITUDE + metresNorth / 111320.0);
        location.setLongitude(LONGITUDE);
        return location;
    }
}
