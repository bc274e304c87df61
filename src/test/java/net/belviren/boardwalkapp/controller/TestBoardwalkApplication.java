package net.belviren.boardwalkapp.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseTestSupport;

import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.ui.PageDetailActivity;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a fresh process under Robolectric: the permissions of the manifest are granted as a
 * device grants them, the statics of the last test are cleared and the server URL setting points at
 * the stand-in, then the app's own onCreate runs.
 */
public class TestBoardwalkApplication extends BoardwalkApplication {
    /**
     * Order matters: everything below must be in place before super.onCreate reads it.
     */
    @Override
    public void onCreate() {
        try {
            // Grants exactly the permissions the manifest requests, so location code runs as on a
            // device that allowed them.
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found, so this only turns the checked exception into
            // a test failure.
            throw new AssertionError(e);
        }
        // Statics outlive a test under Robolectric; each one below would otherwise carry the last
        // test's app, page or receivers.
        ParseTestSupport.reset();
        clear(BoardwalkApplication.class, "instance");
        clear(LocationTracker.class, "instance");
        clear(PageManager.class, "currentPage");
        clear(PageManager.class, "currentPageTag");
        clear(PageManager.class, "currentPageId");
        PageDetailActivity.page = null;
        // A new broadcast manager drops receivers registered by earlier tests.
        clear(LocalBroadcastManager.class, "mInstance");
        // Looked up by name rather than by class; a snackbar queued in the last test would
        // otherwise still be pending.
        clear("android.support.design.widget.SnackbarManager", "sSnackbarManager");
        // commit writes before returning, so the app's onCreate reads the test server URL.
        getSharedPreferences("Environment", Context.MODE_PRIVATE).edit()
                .putString("parse_server_url", TestServer.URL).commit();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        clear(type.getName(), name);
    }

    /**
     * Only static fields can be cleared, since the field is set with a null target. A renamed
     * field fails the test here rather than leaving a stale value.
     */
    private static void clear(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
