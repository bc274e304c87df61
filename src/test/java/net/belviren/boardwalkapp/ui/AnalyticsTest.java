/*
 * Starts the app beside one place page and checks that an AppOpened event and then an appPageSwipe
 * event reach the server's AnalyticsEvent class, the latter with its direction, page id and deal
 * dimensions.
 */
package net.belviren.boardwalkapp.ui;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The app's analytics reach the server. */
public class AnalyticsTest extends AppTest {

    @Test
    public void appOpensAndSwipesReachTheServer() throws Exception {
        String pageId = page("place", "Cafe", place("Cafe", 50, placeType(7, 7, 7)), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the app open", () -> TestServer.find("AnalyticsEvent", new JSONObject().put("name", "AppOpened")).length() == 1);
        waitFor("the page", () -> "Cafe".equals(screen.currentTitle()));

        // Liking the page is what produces the swipe event, which the test expects to be recorded
        // with direction "right".
        screen.click(R.id.like_button);
        waitFor("the swipe event", () -> TestServer.find("AnalyticsEvent", new JSONObject().put("name", "appPageSwipe")).length() == 1);
        JSONObject dimensions = TestServer.find("AnalyticsEvent", new JSONObject().put("name", "appPageSwipe"))
                .getJSONObject(0).getJSONObject("dimensions");
        assertEquals("right", dimensions.getString("direction"));
        assertEquals(pageId, dimensions.getString("pageId"));
        // "no" because the page was created with no deal fields, its last argument being null.
        assertEquals("no", dimensions.getString("hasDeal"));
    }
}
