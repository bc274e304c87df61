/*
 * Exercises the swipe deck through MainScreen, with the like and nope buttons driving the swipes
 * over the "First" and "Second" pages. Likes are checked on the test server's Like records. The
 * server config's disableSwipeLeftDelete decides whether a nope on a liked page marks its like
 * removed. Further tests cover a tap opening PageDetailActivity, a shake undoing only the last
 * swipe, a refresh waiting for a running swipe, and a pushed page placed above the deck.
 */
package net.belviren.boardwalkapp.ui;

import android.app.AlertDialog;
import android.content.Intent;

import com.parse.ParseUser;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Like and nope, a tap on a page, and a shake. */
public class SwipeTest extends AppTest {

    /**
     * Creates two place pages, the first made with 50 plus any extra fields from firstExtra and
     * the second made with 300. It then waits until "First" is on top, so each test starts from
     * the same two-card deck.
     */
    private MainScreen startWithTwoPages(JSONObject firstExtra) throws Exception {
        String type = placeType(40, 120, 200);
        page("place", "First", place("First Cafe", 50, type), firstExtra);
        page("place", "Second", place("Second Cafe", 300, type), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the first page", () -> "First".equals(screen.currentTitle()));
        return screen;
    }

    /**
     * Returns each Like on the test server whose page field points at the given Page id; an empty
     * array means that page has no like.
     */
    private static JSONArray likes(String pageId) throws Exception {
        return TestServer.find("Like", new JSONObject().put("page", TestServer.pointer("Page", pageId)));
    }

    @Test
    public void likeSavesTheLikeAndNopeOnALikedPageDropsIt() throws Exception {
        // Turns swipe-left delete on in the server config. The wait below holds the swipes back
        // until the app's config shows it; the next test shows the like being kept when that is
        // not the case.
        TestServer.setConfig(new JSONObject().put("disableSwipeLeftDelete", false));
        String passId = TestServer.create("PKPass", new JSONObject().put("serialNumber", "P-1"));
        // The first page points at a PKPass record, which is what the coupon_saved snackbar after
        // the like is checked against.
        MainScreen screen = startWithTwoPages(new JSONObject().put("pkpass", TestServer.pointer("PKPass", passId)));
        String firstId = screen.currentPage().getObjectId();
        waitFor("the config", () -> !BoardwalkApplication.getInstance().getConfig().isDisableSwipeLeftDelete());

        screen.click(R.id.like_button);
        waitFor("the pass snackbar", () -> screen.shows(screen.activity.getString(R.string.coupon_saved)));
        waitFor("the like saved for the user", () -> likes(firstId).length() == 1 && likes(firstId).getJSONObject(0)
                .getJSONObject("user").getString("objectId").equals(ParseUser.getCurrentUser().getObjectId()));
        // The latest dialog should be the swipe-right hint that follows this first like.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals(screen.activity.getString(R.string.swipe_right_dialog_title), shadowOf(hint).getTitle().toString());
        waitFor("the next page", () -> "Second".equals(screen.currentTitle()));

        // The nope on Second brings the liked First back on top. The nope on First after that is
        // what marks its Like record removed.
        screen.click(R.id.nope_button);
        waitFor("the liked page again", () -> "First".equals(screen.currentTitle()));
        screen.click(R.id.nope_button);
        waitFor("the like saved as removed", () -> likes(firstId).getJSONObject(0).optBoolean("removed"));
    }

    @Test
    public void nopeKeepsTheLikeWhenSwipeLeftDeleteIsDisabled() throws Exception {
        MainScreen screen = startWithTwoPages(null);
        screen.click(R.id.like_button);
        waitFor("the next page", () -> "Second".equals(screen.currentTitle()));
        screen.click(R.id.nope_button);
        waitFor("the liked page again", () -> "First".equals(screen.currentTitle()));
        screen.click(R.id.nope_button);
        waitFor("the next page", () -> "Second".equals(screen.currentTitle()));
        // A removal would leave nothing to wait for, so the test pauses for a fixed time before
        // checking that the like is still there.
        settle(500);
        assertTrue(BoardwalkApplication.getInstance().getLikesManager().hasLikes());
    }

    @Test
    public void tapOnAPlacePageOpensItsDetail() throws Exception {
        MainScreen screen = startWithTwoPages(null);
        screen.tapPage();
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PageDetailActivity.class.getName(), started.getComponent().getClassName());
        // The page reaches PageDetailActivity through its static page field rather than through
        // the intent.
        assertEquals("First", PageDetailActivity.page.getTitle());
    }

    @Test
    public void shakeBringsThePreviousSwipeBackOnce() throws Exception {
        MainScreen screen = startWithTwoPages(null);
        screen.click(R.id.nope_button);
        waitFor("the next page", () -> "Second".equals(screen.currentTitle()));

        // hearShake is called on the fragment directly instead of through a sensor event.
        screen.fragment().hearShake();
        waitFor("the previous page back", () -> "First".equals(screen.currentTitle())
                && screen.shows(screen.activity.getString(R.string.showing_previous_swipe)));
        // The snackbar has to be gone first, so that the second shake's message is checked on its
        // own.
        waitFor("the snackbar gone", () -> !screen.shows(screen.activity.getString(R.string.showing_previous_swipe)));
        screen.fragment().hearShake();
        // Only one swipe can be undone: a second shake shows no_swipes_to_undo and leaves First on
        // top.
        waitFor("nothing left to undo", () -> screen.shows(screen.activity.getString(R.string.no_swipes_to_undo)));
        assertEquals("First", screen.currentTitle());
    }

    @Test
    public void aRefreshDuringASwipeWaitsForItsEnd() throws Exception {
        MainScreen screen = startWithTwoPages(null);
        // The refresh is asked for while the nope swipe is still running. The pager must stay busy
        // and reload only after the swipe ends, leaving Second on top.
        screen.click(R.id.nope_button);
        ((PageAdapter) screen.pager().getAdapter()).refreshPages(false);
        assertFalse(screen.pager().isIdle());
        waitFor("the swipe ended and the pages reloaded", () -> screen.pager().isIdle() && "Second".equals(screen.currentTitle()));
    }

    @Test
    public void swipingAwayAPushedPageShowsThePageAfterTheOneUnderIt() throws Exception {
        MainScreen screen = startWithTwoPages(null);
        // A page of type instructLocationServices with no place is pushed over the deck.
        String pushed = page("instructLocationServices", "Turn on location", null, null);
        BoardwalkApplication.getInstance().sendBroadcast(PushTest.push("com.parse.push.intent.RECEIVE",
                "{\"p\":\"" + pushed + "\",\"alert\":\"Location\"}"));
        waitFor("the pushed page on top", () -> "Turn on location".equals(screen.currentTitle()));
        // Waits until the page manager has no current page before the pushed card is swiped away.
        waitFor("its alert gone", () -> BoardwalkApplication.getInstance().getPageManager().getCurrentPage() == null);

        screen.click(R.id.nope_button);
        waitFor("the page under it", () -> screen.pager().isIdle() && "First".equals(screen.currentTitle()));
        // Once the pushed card is gone, First is on top and Second is next, so the pushed page sat
        // above First without replacing it.
        assertEquals("Second", screen.nextTitle());
    }
}
