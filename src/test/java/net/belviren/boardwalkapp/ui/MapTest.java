/*
 * Starts the app with three place pages at increasing offsets and checks the map behind the pager.
 * The camera follows the current page, a nearby liked place shows as a flat marker, taps on the
 * map toggle the tilt, and a marker tap opens the detail. In list mode the sidebar lists the likes
 * nearest first. An item or marker tap selects a like and shows its info window, and a second tap
 * or an info-window tap opens the detail. A map tap clears the selection, and the left button
 * returns to the pages without losing likes.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map behind the pages, and list mode. */
public class MapTest extends AppTest {

    /**
     * Three pages of one type at 50, 150 and 3000, started with a location and waiting until
     * "First" is the current page.
     */
    private MainScreen startWithPages() throws Exception {
        String type = placeType(200, 120, 0);
        page("place", "First", place("First Cafe", 50, type), null);
        page("place", "Second", place("Second Cafe", 150, type), null);
        page("place", "Third", place("Third Cafe", 3000, type), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the first page", () -> "First".equals(screen.currentTitle()));
        return screen;
    }

    /**
     * Marker titles are used for the contains checks and for the failure message in marker.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        // Fails with every marker title listed, so a missing marker can be diagnosed from the
        // message.
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    @Test
    public void pagesMapFollowsThePageAndShowsNearbyLikes() throws Exception {
        MainScreen screen = startWithPages();
        GoogleMap map = screen.map();
        // The expected camera target pairs the current place's latitude with LONGITUDE; the wait
        // polls until the camera moves there.
        LatLng first = new LatLng(screen.currentPage().getPlace().getLocation().getLatitude(), LONGITUDE);
        waitFor("the camera on the first place", () -> first.equals(map.getCameraPosition().target));

        screen.click(R.id.like_button);
        waitFor("the second page", () -> "Second".equals(screen.currentTitle()));
        // Liking First moves to Second, and the liked First now shows as a second marker beside
        // the current one.
        waitFor("the liked place nearby", () -> titles(map).contains("First Cafe") && map.getMarkers().size() == 2);
        assertTrue(marker(map, "First Cafe").isFlat());
        // The camera has followed to Second's latitude, within 1e-9.
        assertEquals(screen.currentPage().getPlace().getLocation().getLatitude(), map.getCameraPosition().target.latitude, 1e-9);

        // A tap at the camera target tilts to 55, and a second tap returns to 0.
        map.performMapClick(map.getCameraPosition().target);
        assertEquals(55f, map.getCameraPosition().tilt, 0);
        map.performMapClick(map.getCameraPosition().target);
        assertEquals(0f, map.getCameraPosition().tilt, 0);

        // Tapping a marker here opens the detail of the current page, which is Second.
        map.performMarkerClick(map.getMarkers().get(0));
        Intent detail = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Second", PageDetailActivity.page.getTitle());
    }

    @Test
    public void listModeShowsTheLikesNearestFirstAndSelectsThem() throws Exception {
        MainScreen screen = startWithPages();
        screen.click(R.id.like_button);
        waitFor("the second page", () -> "Second".equals(screen.currentTitle()));
        screen.click(R.id.like_button);
        // The counter on the map button reads "2" once both likes are counted.
        waitFor("two likes", () -> "2".equals(((TextView) screen.actionBar(R.id.map_button_counter)).getText().toString()));

        // The map button enters list mode: the sidebar shows, scroll gestures are on and the left
        // button appears.
        screen.actionBar(R.id.map_button_layout).performClick();
        SidebarListView sidebar = (SidebarListView) screen.activity.findViewById(R.id.sidebar);
        GoogleMap map = screen.map();
        waitFor("the sidebar and the markers of the likes", () -> sidebar.getVisibility() == View.VISIBLE
                && map.getMarkers().size() == 2);
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(View.VISIBLE, screen.actionBar(R.id.left_button).getVisibility());
        // First, at 50, comes before Second, at 150, so the likes are ordered nearest first.
        assertEquals("First Cafe", sidebar.getLikesListAdapter().getLike(0).getPage().getPlace().getName());
        assertEquals("Second Cafe", sidebar.getLikesListAdapter().getLike(1).getPage().getPlace().getName());

        // A first tap on an item selects that like and opens its marker's info window; a second
        // tap on the same item opens the detail.
        sidebar.performItemClick(null, 1, 1);
        waitFor("the second like selected", () -> marker(map, "Second Cafe").isInfoWindowShown());
        assertEquals("Second Cafe", ((TextView) map.getInfoWindowView().findViewById(R.id.title_text_view)).getText().toString());
        sidebar.performItemClick(null, 1, 1);
        assertEquals(PageDetailActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Second", PageDetailActivity.page.getTitle());

        // A marker tap selects its like in the same way, and a tap on its info window opens the
        // detail.
        map.performMarkerClick(marker(map, "First Cafe"));
        waitFor("the first like selected", () -> marker(map, "First Cafe").isInfoWindowShown());
        map.performInfoWindowClick(marker(map, "First Cafe"));
        assertEquals("First", PageDetailActivity.page.getTitle());

        // A map tap clears the selection, so neither marker keeps its info window, while both
        // markers stay on the map.
        map.performMapClick(new LatLng(LATITUDE, LONGITUDE));
        waitFor("no like selected", () -> map.getMarkers().size() == 2 && !map.getMarkers().get(0).isInfoWindowShown()
                && !map.getMarkers().get(1).isInfoWindowShown());

        // The left button leaves list mode: the sidebar is gone, the pager is back, scrolling is
        // off and both likes remain.
        screen.actionBar(R.id.left_button).performClick();
        waitFor("the pages again", () -> sidebar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.pager().getVisibility());
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(2, BoardwalkApplication.getInstance().getLikesManager().likeCount());
    }
}
