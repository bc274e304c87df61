/*
 * Drives push handling end to end with broadcasts built by push(). Each broadcast carries a JSON
 * payload whose p field is a page id returned by page() and whose alert is text to show. The first
 * test expects a received push to put that page over the already shown one together with its
 * alert, and an opened push to start MainActivity. The second test expects payloads with no p, or
 * that are not JSON at all, to leave the page manager with no current page.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Intent;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.PushBroadcastReceiver;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pages pushed by notification. */
public class PushTest extends AppTest {

    /**
     * setClass makes the intent explicit, so it reaches PushBroadcastReceiver directly. The
     * payload goes under "com.parse.Data", the extra that Parse push intents carry their JSON in.
     */
    static Intent push(String action, String data) {
        return new Intent(action).setClass(BoardwalkApplication.getInstance(), PushBroadcastReceiver.class)
                .putExtra("com.parse.Data", data);
    }

    @Test
    public void aPushedPageIsInsertedOnTopWithItsAlert() throws Exception {
        String type = placeType(30, 30, 30);
        page("place", "Nearby", place("Nearby", 50, type), null);
        String pushed = page("place", "Pushed", place("Pushed", 2000, type), null);
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the first page", () -> "Nearby".equals(screen.currentTitle()));

        BoardwalkApplication.getInstance().sendBroadcast(push("com.parse.push.intent.RECEIVE",
                "{\"p\":\"" + pushed + "\",\"alert\":\"Happy hour\"}"));
        waitFor("the pushed page on top with its alert", () -> "Pushed".equals(screen.currentTitle()) && screen.shows("Happy hour"));

        // The open action is given to onReceive by a direct call rather than a broadcast.
        // Robolectric's shadow then reports the activity that the receiver started.
        new PushBroadcastReceiver().onReceive(BoardwalkApplication.getInstance(),
                push("com.parse.push.intent.OPEN", "{\"p\":\"" + pushed + "\",\"alert\":\"Happy hour\"}"));
        Intent started = shadowOf(BoardwalkApplication.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPushWithoutAPageOrWithInvalidDataLoadsNothing() throws Exception {
        startApp();
        BoardwalkApplication.getInstance().sendBroadcast(push("com.parse.push.intent.RECEIVE", "{\"alert\":\"News\"}"));
        BoardwalkApplication.getInstance().sendBroadcast(push("com.parse.push.intent.RECEIVE", "not json"));
        // There is nothing to wait for when no page loads, so the test pauses for a fixed time
        // before checking.
        settle(1000);
        assertNull(BoardwalkApplication.getInstance().getPageManager().getCurrentPage());
    }
}
