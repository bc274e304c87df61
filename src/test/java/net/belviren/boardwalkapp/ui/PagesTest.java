/*
 * Checks, through the main screen started with a location, that the page whose place was made with
 * 50 comes up ahead of the one made with 600, and that both pages end up pinned on the device.
 */
package net.belviren.boardwalkapp.ui;

import com.parse.ParseQuery;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.PageManager;
import net.belviren.boardwalkapp.model.Page;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PagesTest extends AppTest {

    @Test
    public void fetchedPagesAreShownNearestFirstAndPinned() throws Exception {
        String type = placeType(200, 40, 40);
        page("place", "Far", place("Far Cafe", 600, type), null);
        page("place", "Near", place("Near Cafe", 50, type), null);
        MainScreen screen = new MainScreen(startAppWithLocation());

        waitFor("the nearest page on top", () -> "Near".equals(screen.currentTitle()));
        // fromPin reads the local datastore, not the server, so a count of 2 shows that both
        // fetched pages were pinned under "pages".
        waitFor("the pages pinned", () -> ParseQuery.getQuery(Page.class).fromPin("pages").count() == 2);
        SwipePager pager = screen.pager();
        // The pager's first child should be measured to the pager's own height.
        assertEquals("the card fits the pager", pager.getMeasuredHeight(), pager.getChildAt(0).getMeasuredHeight());
    }
}
