/*
 * Tests PageManager, PageHistory and PageAdapter on pages built on the device, mostly without the
 * server. managerWith makes a PageManager and then overwrites its allPages and places lists
 * directly, and locateAtBoardwalk feeds the tracker a fix so distances are measured from the
 * boardwalk. The tests cover sort order, eligibility, swipe counts kept across managers, moving
 * back and forward through the history, how often the adapter brings back the swipe instruction,
 * and a fetch that fails while the server is stopped and succeeds once it is back.
 */
package net.belviren.boardwalkapp.controller;

import android.location.Location;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.ui.PageAdapter;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the pages rest on: PageManager, PageHistory and PageAdapter. */
public class PageRulesTest extends AppTest {
    /**
     * Shared by every page made here, so each objectId differs.
     */
    private static int ids;

    /**
     * A negative metresNorth gives no place, which is how the instruction pages are made.
     */
    private static Page page(String type, double metresNorth, double magnetism) {
        Page page = ParseObject.create(Page.class);
        page.setObjectId("page" + ids++);
        page.put("type", type);
        page.put("magnetism", magnetism);
        // Every page gets a photo, since pages without one are left out.
        page.put("photo", new ParseFile(PNG));
        if (metresNorth >= 0) page.put("place", localPlace("Place " + ids, metresNorth, ParseObject.create(PlaceType.class)));
        return page;
    }

    private static PageManager managerWith(Page... pages) throws Exception {
        PageManager manager = new PageManager(BoardwalkApplication.getInstance());
        // Lets whatever the new manager queued on the main looper run now, rather than after the
        // lists below are set.
        settle(300);
        manager.allPages = new LinkedList<>(Arrays.asList(pages));
        manager.places = new LinkedList<>();
        // places holds only the place-type pages of the list.
        for (Page page : pages) if (page.isPlace()) manager.places.add(page);
        return manager;
    }

    private static void locateAtBoardwalk() {
        Location location = new Location("gps");
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        LocationTracker.getInstance().updateLocation(location);
    }

    @Test
    public void sortPutsLikedThenSwipedLastAndWeighsDistanceByMagnetism() throws Exception {
        locateAtBoardwalk();
        // Distances and magnetism: near at 100 m with 0, magnetic at 300 m with 0.8, liked at 10
        // m, swiped at 20 m.
        Page near = page("place", 100, 0), magnetic = page("place", 300, 0.8), liked = page("place", 10, 0), swiped = page("place", 20, 0);
        PageManager manager = managerWith(liked, swiped, near, magnetic);
        BoardwalkApplication.getInstance().getLikesManager().addLike(liked);
        manager.recordSwipe(swiped);

        manager.sortPages();
        // Magnetism 0.8 lifts the 300 m page above the 100 m one; swiped comes after both unswiped
        // pages, and liked comes last though it is nearest.
        assertEquals(Arrays.asList(magnetic, near, swiped, liked), manager.getPages());
    }

    @Test
    public void eligibilityFollowsTypeDistanceAndWhatWasShown() throws Exception {
        locateAtBoardwalk();
        Page near = page("place", 100, 0), far = page("place", 5000, 0), farMagnetic = page("place", 5000, 0.5);
        Page swipe = page("instructSwipe", -1, 0), update = page("instructUpdateApp", -1, 0), location = page("instructLocationServices", -1, 0);
        PageManager manager = managerWith(near, far, farMagnetic, swipe, update, location);

        assertTrue(manager.isEligible(near, new HashSet<Page>()));
        // 5000 m is outside the default filter distance, but magnetism 0.5 brings the same
        // distance in on the next line.
        assertFalse(manager.isEligible(far, new HashSet<Page>()));
        assertTrue(manager.isEligible(farMagnetic, new HashSet<Page>()));
        assertFalse(manager.isEligible(near, new HashSet<>(Collections.singleton(near))));
        // Once the shown set holds all three place pages, near is eligible again, so having been
        // shown stops holding pages back when no place is left unshown.
        assertTrue(manager.isEligible(near, new HashSet<>(Arrays.asList(near, far, farMagnetic))));
        // With no update required and a fix known, neither the update nor the location-services
        // page is eligible.
        assertFalse(manager.isEligible(update, new HashSet<Page>()));
        assertFalse(manager.isEligible(location, new HashSet<Page>()));
        assertTrue(manager.isEligible(swipe, new HashSet<Page>()));
        manager.recordSwipe(swipe);
        assertFalse(manager.isEligible(swipe, new HashSet<Page>()));
    }

    @Test
    public void swipeCountsAreKeptAcrossARestart() throws Exception {
        Page page = page("place", 100, 0);
        PageManager manager = managerWith(page);
        manager.recordSwipe(page);
        manager.recordSwipe(page);
        // A fresh manager reads back the count of 2, so swipe counts outlive the instance that
        // recorded them.
        assertEquals(2, new PageManager(BoardwalkApplication.getInstance()).getSwipeCount(page));
    }

    @Test
    public void historyMovesBackAndForwardOverChosenPages() {
        final List<Page> pages = new ArrayList<>(Arrays.asList(page("place", 1, 0), page("place", 2, 0), page("place", 3, 0)));
        final List<Page> chosen = new ArrayList<>(pages);
        // The chooser hands out the three pages in order and then null.
        PageHistory history = new PageHistory(shown -> chosen.isEmpty() ? null : chosen.remove(0));

        assertFalse(history.canGoBack());
        assertEquals(pages.get(0), history.getCurrent());
        assertEquals(pages.get(1), history.getNext());
        assertTrue(history.moveForward());
        assertEquals(pages.get(1), history.getCurrent());
        assertEquals(pages.get(2), history.getNext());
        assertTrue(history.moveBack());
        assertEquals(pages.get(0), history.getCurrent());
        // Back at the first page there is nothing further back.
        assertFalse(history.moveBack());
        assertTrue(history.moveForward());
        assertTrue(history.moveForward());
        // After two moves forward the third page is current and the chooser is empty, so there is
        // no next page.
        assertFalse(history.moveForward());
        assertEquals(new HashSet<>(pages), history.getRecentPages());
    }

    @Test
    public void adapterShowsTheSwipeInstructionEverSeldomerWithoutLikes() throws Exception {
        Page swipe = page("instructSwipe", -1, 0);
        PageManager manager = managerWith(page("place", 10, 0), page("place", 20, 0), swipe);
        // The instruction list is set directly, as the fetch that would fill it is bypassed.
        manager.swipeInstructions = new LinkedList<>(Collections.singletonList(swipe));
        // Once swiped, the instruction comes back only at the interval.
        manager.recordSwipe(swipe);
        // Wipe left no likes, so the adapter runs in its no-likes case.
        PageAdapter adapter = new PageAdapter(manager, BoardwalkApplication.getInstance().getLikesManager(), BoardwalkApplication.getInstance());

        List<Integer> instructionAt = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            if (adapter.choose(new HashSet<Page>()) == swipe) instructionAt.add(i);
        }
        // The instruction comes at the 9th, 28th and 57th choices, gaps of 19 and then 29, so each
        // showing waits longer.
        assertEquals(Arrays.asList(9, 28, 57), instructionAt);
    }

    @Test
    public void pagesWithoutAPhotoAreLeftOutAndAFailedFetchIsTriedAgain() throws Exception {
        String type = placeType(1, 2, 3);
        page("place", "Shown", place("Shown", 10, type), null);
        // This page has no photo field, so it must not be shown.
        TestServer.create("Page", new JSONObject().put("type", "place").put("title", "No photo")
                .put("place", TestServer.pointer("Place", place("No photo", 20, type))));
        PageManager manager = new PageManager(BoardwalkApplication.getInstance());
        // Retries follow at once, so the failing fetch gives up within the three-second settle.
        ParseTestSupport.retryAtOnce();
        TestServer.stop();
        try {
            manager.refreshIfStale();
            settle(3000);
            // The failed fetch leaves the pages stale, so the next refreshIfStale tries again.
            assertTrue(manager.isFetchStale());
        } finally {
            // Restarting in finally keeps the server up for later tests even if the assertion
            // fails.
            TestServer.start();
        }
        manager.refreshIfStale();
        // Only one page arrives, since the photo-less one is left out.
        waitFor("the pages fetched", () -> manager.getPages().size() == 1);
        assertEquals("Shown", manager.getPages().get(0).getTitle());
        // A fetch on its own sets no current page.
        assertNull(manager.getCurrentPage());
    }
}
