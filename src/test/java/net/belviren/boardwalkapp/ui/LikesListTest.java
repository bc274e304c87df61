/*
 * Likes two pages from the main screen, opens the likes list from the action bar and checks its
 * rows. It checks that a row tap opens the detail, and that select-all followed by clear, through
 * the list's multi-choice action mode, marks both Like records removed on the server and finishes
 * the screen. It also covers a like whose page lost its place on the server, which is shown with
 * an empty name, and closing the list with Up.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LikesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of likes. */
public class LikesListTest extends AppTest {

    @Test
    public void likesListShowsSelectsAndDeletesTheLikes() throws Exception {
        String type = placeType(0, 150, 80);
        page("place", "First", place("First Cafe", 50, type), null);
        page("place", "Second", place("Second Cafe", 150, type), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the first page", () -> "First".equals(screen.currentTitle()));
        // A like moves the pager to the next page, so the second like waits for "Second" to be
        // current first.
        screen.click(R.id.like_button);
        waitFor("the second page", () -> "Second".equals(screen.currentTitle()));
        screen.click(R.id.like_button);
        // A null filter makes find return every Like record, so the length is the number of likes
        // saved.
        waitFor("two likes saved", () -> TestServer.find("Like", null).length() == 2);
        // The map button enters list mode first; in that mode the right action-bar button is the
        // one that starts LikesListActivity.
        screen.actionBar(R.id.map_button_layout).performClick();
        screen.actionBar(R.id.right_button_layout).performClick();
        Intent open = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(LikesListActivity.class.getName(), open.getComponent().getClassName());

        LikesListActivity activity = Robolectric.buildActivity(LikesListActivity.class, open).setup().visible().get();
        LikesListFragment fragment = (LikesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.likes_list_fragment);
        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("First Cafe", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The first row is the nearer place, and its distance is formatted as on the detail
        // screen.
        assertEquals("163 feet", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        int background = ((ColorDrawable) list.getBackground()).getColor();
        // The name's text colour must differ from the list background, or the name would not read
        // on the row.
        assertNotEquals("the name reads on the row", background, ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());

        // A row tap puts the like's page into the static PageDetailActivity.page before the detail
        // starts.
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("First", PageDetailActivity.page.getTitle());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        assertEquals(2, list.getCheckedItemCount());
        // Select-all starts the list's multi-choice action mode, and the app's
        // MultiChoiceModeListener is held inside the list's callback as mWrapped. Both are private
        // AbsListView fields, read through ReflectionHelpers, and calling the listener directly
        // stands in for tapping the clear item.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener deleter = ReflectionHelpers.getField(
                ReflectionHelpers.getField(list, "mMultiChoiceModeCallback"), "mWrapped");
        deleter.onActionItemClicked(mode, mode.getMenu().findItem(R.id.clear));
        // The Like records stay on the server with removed set to true, so indexes 0 and 1 both
        // still exist.
        waitFor("both likes saved as removed", () -> TestServer.find("Like", null).getJSONObject(0).optBoolean("removed")
                && TestServer.find("Like", null).getJSONObject(1).optBoolean("removed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLikedPageThatLostItsPlaceIsListedWithoutIt() throws Exception {
        String pageId = page("place", "First", place("First Cafe", 50, placeType(0, 150, 80)), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the first page", () -> "First".equals(screen.currentTitle()));
        screen.click(R.id.like_button);
        waitFor("the like saved", () -> TestServer.find("Like", null).length() == 1);
        // The REST "__op": "Delete" unsets the page's place field on the server after the like is
        // saved, so the like now points at a page with no place.
        TestServer.request("PUT", "classes/Page/" + pageId, new JSONObject().put("place", new JSONObject().put("__op", "Delete")));
        LikesManager likes = BoardwalkApplication.getInstance().getLikesManager();
        // fetchLikes is asynchronous, so the wait checks the fetched like's page until its place
        // reads null.
        likes.fetchLikes();
        waitFor("the like fetched without a place", () -> likes.getSortedLikes().iterator().next().getPage().getPlace() == null);

        LikesListActivity activity = Robolectric.buildActivity(LikesListActivity.class).setup().visible().get();
        ListView list = ((LikesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.likes_list_fragment)).getListView();
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row still renders, with an empty name in place of the missing place's name.
        assertEquals("", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void upClosesTheList() {
        LikesListActivity activity = Robolectric.buildActivity(LikesListActivity.class).setup().get();
        // android.R.id.home is the Up item of the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
