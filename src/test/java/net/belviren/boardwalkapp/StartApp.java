/*
 * Launches the app the way a device would, finding the launcher activity in the manifest instead
 * of naming it, then drives the main looper through AppTest's helpers until MainScreen reports a
 * page. It reads the shown state through MainScreen, the managers on BoardwalkApplication and the
 * views themselves. The steps must run in order: the fix is given only after setup, the screen is
 * read only after the wait and settle, and the picture needs the window made visible so the views
 * have a size.
 */
package net.belviren.boardwalkapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.ui.MainActivity;
import net.belviren.boardwalkapp.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -Pstart test): starts the app from its manifest against the
 * server stand-in with its sample data, waits for the pages, prints what the main screen shows and
 * saves a picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BoardwalkApplication app = BoardwalkApplication.getInstance();
        // getLaunchIntentForPackage resolves the activity declared with the launcher category, so
        // a change to the manifest is followed here without editing the test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so the views are laid out; the cast throws ClassCastException if the launcher is
        // not MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().visible().get();
        AppTest.giveLocation(AppTest.LATITUDE, AppTest.LONGITUDE);
        MainScreen screen = new MainScreen(activity);
        // waitFor pumps the main looper for up to 20 seconds and fails with an AssertionError if
        // no page becomes current.
        AppTest.waitFor("the pages", () -> screen.currentPage() != null);
        // A further three seconds on the main looper lets work queued after the first page finish
        // before the screen is read.
        AppTest.settle(3000);

        View pageView = screen.pager();
        GoogleMap map = screen.map();
        System.out.println("Main screen, pages mode:");
        System.out.println("  page: " + screen.currentTitle() + ", " + text(pageView, R.id.distance_text_view));
        System.out.println("  next page: " + screen.nextTitle());
        System.out.println("  pages loaded: " + app.getPageManager().getPages().size() + ", likes: " + app.getLikesManager().likeCount());
        System.out.println("  map: camera at " + map.getCameraPosition().target + ", " + map.getMarkers().size() + " marker(s)");
        // Both buttons are looked up from the decor view, so they can sit anywhere in the window.
        System.out.println("  buttons: " + text(activity.getWindow().getDecorView(), R.id.nope_button) + " / "
                + text(activity.getWindow().getDecorView(), R.id.like_button));

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException on a zero width or height, so this
        // relies on visible() having laid out the decor view at the configured 360 by 640 dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics mode the draw produces real pixels rather than an empty image.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    /**
     * A missing id gives a NullPointerException and a view that is not a TextView a
     * ClassCastException, either of which fails the run.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
