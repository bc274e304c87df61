/*
 * Wraps a started MainActivity and reads the main screen the way the tests need it: the main
 * fragment, the swipe pager with its current and next PlacePageView, the map inside the main
 * fragment, and the custom action-bar views. It also sends a tap to the pager and searches the
 * window's view tree for a text. It keeps no state besides the activity, so every call reads the
 * views afresh.
 */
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
public final class MainScreen {
    public final MainActivity activity;

    public MainScreen(MainActivity activity) {
        this.activity = activity;
    }

    public MainFragment fragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    public SwipePager pager() {
        return (SwipePager) activity.findViewById(R.id.view_pager);
    }

    public Page currentPage() {
        // currentView and nextView are private SwipePager fields read by reflection; a view's page
        // can be null, which currentTitle and nextTitle return as a null title.
        PlacePageView view = ReflectionHelpers.getField(pager(), "currentView");
        return view.page;
    }

    public String nextTitle() {
        PlacePageView view = ReflectionHelpers.getField(pager(), "nextView");
        return view.page == null ? null : view.page.getTitle();
    }

    public String currentTitle() {
        Page page = currentPage();
        return page == null ? null : page.getTitle();
    }

    public GoogleMap map() {
        // The map fragment lives in the main fragment's child fragment manager under
        // map_container, not in the activity's manager.
        return ((SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    public View actionBar(int id) {
        // The action bar uses a custom view, so its buttons are found inside that view and not
        // through the activity.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A touch on the page card that is released where it started. */
    public void tapPage() {
        SwipePager pager = pager();
        long now = SystemClock.uptimeMillis();
        // Aims at the centre of the pager, where the page card is.
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms later at the same point, so the pager sees no movement between down
        // and up.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether some text view on screen shows the text, such as a snackbar's. */
    public boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first over the tree, stopping at the first TextView whose whole text equals the given
     * text; a partial match does not count.
     */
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
