/*
 * Starts the app and checks what setup leaves behind. That means a current Parse user, "Page"
 * objects created as the Page subclass, and the device installation stored on the test server with
 * "global" as its first channel. It then checks the opening layout: a custom action bar with the
 * title image and a hidden map button, the view pager shown and the sidebar hidden.
 */
package net.belviren.boardwalkapp.ui;

import android.view.View;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.model.Page;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startSetsUpParseAndOpensPagesMode() throws Exception {
        MainActivity activity = startApp();

        assertNotNull(ParseUser.getCurrentUser());
        assertTrue(ParseObject.create("Page") instanceof Page);
        final String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Finds the installation on the test server by its id and reads the first channel of the
        // first matching record.
        waitFor("the installation saved on the global channel", () -> TestServer.find("_Installation",
                new JSONObject().put("installationId", installationId)).getJSONObject(0)
                .getJSONArray("channels").getString(0).equals("global"));

        View actionBar = activity.getSupportActionBar().getCustomView();
        assertNotNull(actionBar.findViewById(R.id.title_image));
        assertEquals(View.GONE, actionBar.findViewById(R.id.map_button_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sidebar).getVisibility());
    }
}
