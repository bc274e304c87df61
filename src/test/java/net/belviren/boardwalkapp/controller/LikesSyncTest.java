/*
 * Makes likes in two ways, pinned on the device under the "likes" label and created on the server
 * for the current user, and checks what LikesManager holds at each step. Before a fetch it shows
 * only the pinned like; after refreshIfStale it holds the three fetched ones, grouped by place id
 * and sorted by distance from a fix at the boardwalk. A second test removes 25 likes at once and
 * reads back from the server that each was saved with removed set.
 */
package net.belviren.boardwalkapp.controller;

import android.location.Location;

import com.parse.ParseObject;
import com.parse.ParseUser;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PlaceType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The likes, from the datastore first, then from the server. */
public class LikesSyncTest extends AppTest {

    /**
     * The user pointer needs the current user's objectId, so located() must have saved the user
     * first.
     */
    private static String like(String pageId) throws Exception {
        return TestServer.create("Like", new JSONObject().put("page", TestServer.pointer("Page", pageId))
                .put("user", TestServer.pointer("_User", ParseUser.getCurrentUser().getObjectId())));
    }

    private static LikesManager located() throws Exception {
        // Saving the automatic user gives it an objectId on the server, which like() and the likes
        // query depend on.
        ParseUser.getCurrentUser().save();
        Location location = new Location("gps");
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        // The fix goes straight into the tracker, so no activity has to run for distances to be
        // known.
        LocationTracker.getInstance().updateLocation(location);
        return BoardwalkApplication.getInstance().getLikesManager();
    }

    @Test
    public void storedLikesComeFirstThenTheFetchedOnesGroupedByPlaceNearestFirst() throws Exception {
        // The stored like's page and place exist only on the device; pinning under "likes" puts it
        // where the manager reads first.
        Page storedPage = ParseObject.create(Page.class);
        storedPage.put("place", localPlace("Stored", 0, ParseObject.create(PlaceType.class)));
        Like stored = ParseObject.create(Like.class);
        stored.setPage(storedPage);
        stored.pin("likes");

        String type = placeType(5, 5, 5);
        // Far is 300 m and Near 50 m north of the fix.
        String far = place("Far", 300, type), near = place("Near", 50, type);
        LikesManager likes = located();
        like(page("place", "Far page", far, null));
        like(page("place", "Near page", near, null));
        like(page("place", "Near deal", near, null));
        // The three server likes exist already, yet the count is 1, so only the pinned like has
        // been read at this point.
        waitFor("the stored like", () -> likes.likeCount() == 1);
        assertEquals("Stored", likes.getSortedLikes().iterator().next().getPage().getPlace().getName());

        assertTrue(likes.isStale());
        likes.refreshIfStale();
        waitFor("the fetched likes", () -> likes.likeCount() == 3);
        assertFalse(likes.isStale());
        // getLikesByPlace is keyed by place objectId: one like for Far, two for Near.
        assertEquals(1, likes.getLikesByPlace().get(far).size());
        assertEquals(2, likes.getLikesByPlace().get(near).size());
        List<String> order = new ArrayList<>();
        for (Like like : likes.getSortedLikes()) order.add(like.getPage().getPlace().getName());
        // Nearest first puts the single Far like third, after both Near ones.
        assertEquals("Far", order.get(2));
        // lastFetchTime is private, so it is set by reflection; a fetch 61 minutes old counts as
        // stale.
        ReflectionHelpers.setField(likes, "lastFetchTime", System.currentTimeMillis() - 61 * 60 * 1000L);
        assertTrue(likes.isStale());
    }

    @Test
    public void removingManyLikesSavesThemAllAsRemoved() throws Exception {
        String place = place("Cafe", 50, placeType(9, 9, 9));
        LikesManager likes = located();
        for (int i = 0; i < 25; i++) like(page("place", "Page " + i, place, null));
        // fetchLikes fetches without the staleness check.
        likes.fetchLikes();
        waitFor("the fetched likes", () -> likes.likeCount() == 25);

        // A copy is passed, since removing the likes empties the manager's own collection, as the
        // next line checks.
        likes.removeLikes(new ArrayList<>(likes.getSortedLikes()));
        // hasLikes turns false at once, before the saves reach the server.
        assertFalse(likes.hasLikes());
        waitFor("all likes saved as removed", () -> {
            // Finding all 25 with removed set shows each like was saved as removed rather than
            // deleted.
            JSONArray saved = TestServer.find("Like", new JSONObject().put("removed", true));
            return saved.length() == 25;
        });
    }
}
