package net.belviren.boardwalkapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the Parse server stand-in: each starts on an empty
 * server and makes its own data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A 1x1 PNG, as a page photo or an icon. */
    public static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
    /**
     * The boardwalk fix that every test uses. Places are set by metres north of it.
     */
    public static final double LATITUDE = 33.986167907714844;
    public static final double LONGITUDE = -118.47331237792969;

    @Before
    public void wipeServer() throws Exception {
        // Runs before each test, so no data or config from an earlier test is seen.
        TestServer.wipe();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20 s overall. The last exception thrown by the condition becomes the cause of the
        // timeout.
        long end = System.currentTimeMillis() + 20000;
        Exception last = null;
        while (true) {
            // Robolectric runs posted main-looper work only when idled, so each round moves it on
            // 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A condition that throws counts as not met yet.
                if (condition.call()) return;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
            // A real sleep lets the SDK's background threads move on between rounds.
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for a while, for things that should not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Starts the app and gives it a fix at the boardwalk once its first fetch is in, then waits
     * for the pages fetched for that fix.
     */
    public static MainActivity startAppWithLocation() throws Exception {
        MainActivity activity = startApp();
        // The receiver is registered after the first fetch, so the broadcast awaited below is the
        // one for the fix.
        waitFor("the first fetch", () -> !BoardwalkApplication.getInstance().getPageManager().isFetchStale());
        // An array, so the anonymous receiver can set it.
        final boolean[] changed = {false};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter("pages-changed-intent"));
        giveLocation(LATITUDE, LONGITUDE);
        waitFor("the pages fetched for the fix", () -> changed[0]);
        return activity;
    }

    /** A fix from the device's location provider. */
    public static void giveLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, wall time and elapsed time are set, as a real provider's fix has them.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = BoardwalkApplication.getInstance();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts the launcher activity as the launcher would. */
    public static MainActivity startApp() {
        // Action, category and explicit component match a launcher start, so code that reads the
        // launch intent sees the usual one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.belviren.boardwalkapp", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        // visible attaches the window, so views are measured and laid out.
        return controller.setup().visible().get();
    }

    public static String placeType(int red, int green, int blue) throws Exception {
        // Returns the new objectId, for use in pointers.
        return TestServer.create("PlaceType", new JSONObject().put("red", red).put("green", green).put("blue", blue));
    }

    /** A place the given metres north of the boardwalk. */
    public static String place(String name, double metresNorth, String placeTypeId) throws Exception {
        // 111320 m is about one degree of latitude, so 50 m north adds 50 / 111320 ≈ 0.000449
        // degrees.
        return TestServer.create("Place", new JSONObject().put("name", name)
                .put("location", TestServer.geoPoint(LATITUDE + metresNorth / 111320.0, LONGITUDE))
                .put("placeType", TestServer.pointer("PlaceType", placeTypeId)));
    }

    /** A place the given metres north of the boardwalk, made on the device only. */
    public static Place localPlace(String name, double metresNorth, PlaceType type) {
        // Never saved. It exists on the device only, for pointers from other local objects.
        Place place = ParseObject.create(Place.class);
        place.put("name", name);
        place.put("location", new ParseGeoPoint(LATITUDE + metresNorth / 111320.0, LONGITUDE));
        place.put("placeType", type);
        return place;
    }

    /** A page of the given type with a photo; extra fields may be added. */
    public static String page(String type, String title, String placeId, JSONObject extra) throws Exception {
        // A given extra object is changed in place, and its type, title and photo keys are
        // overwritten.
        JSONObject fields = extra != null ? extra : new JSONObject();
        // Every page gets a photo, since pages without one are left out of the app's pages.
        fields.put("type", type).put("title", title).put("photo", TestServer.file("photo.png", PNG, "image/png"));
        // Instruction pages pass null and have no place.
        if (placeId != null) fields.put("place", TestServer.pointer("Place", placeId));
        return TestServer.create("Page", fields);
    }
}
