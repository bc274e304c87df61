package net.belviren.boardwalkapp.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.model.Page;

import org.robolectric.util.ReflectionHelpers;

/**
 * What a person sees and does on the main screen, read from the app's own views.
 */
final class MainScreen {
    final MainActivity activity;

    MainScreen(MainActivity activity) {
        this.activity = activity;
    }

    MainFragment fragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    SwipePager pager() {
        return (SwipePager) activity.findViewById(R.id.view_pager);
    }

    Page currentPage() {
        PlacePageView view = ReflectionHelpers.getField(pager(), "currentView");
        return view.page;
    }

    String currentTitle() {
        Page page = currentPage();
        return page == null ? null : page.getTitle();
    }

    GoogleMap map() {
        return ((SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    View actionBar(int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A touch on the page card that is released where it started. */
    void tapPage() {
        SwipePager pager = pager();
        long now = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether some text view on screen shows the text, such as a snackbar's. */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
