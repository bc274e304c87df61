/*
 * Checks ConfigManager against values set on the server: a minimum version above the app's puts
 * the app into update mode, Version's ordering is checked directly, and the config's defaults and
 * hourly fetch limit are observed. The fetch limit is tested by moving the package-private
 * lastFetched field back past an hour, so no real hour has to pass.
 */
package net.belviren.boardwalkapp.controller;

import android.content.Intent;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.ui.MainScreen;
import net.belviren.boardwalkapp.util.Version;

import org.json.JSONObject;
import org.junit.Test;


import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's config, fetched at most hourly, and the app version check. */
public class ConfigTest extends AppTest {

    @Test
    public void aRequiredUpdateShowsOnlyTheUpdatePageWhichOpensTheStore() throws Exception {
        TestServer.setConfig(new JSONObject().put("minAppVersionAndroid", "1.10"));
        String type = placeType(10, 10, 10);
        // A place page exists as well, so the test shows that ordinary pages give way to the
        // update page.
        page("place", "Cafe", place("Cafe", 50, type), null);
        page("instructUpdateApp", "Update", null, null);
        MainScreen screen = new MainScreen(startApp());

        // Waiting on both the required flag and the shown title, and then finding Update also as
        // the next page, shows that no place page is offered.
        waitFor("the update page", () -> BoardwalkApplication.getInstance().isUpdateRequired()
                && "Update".equals(screen.currentTitle()));
        assertEquals("Update", screen.nextTitle());
        screen.tapPage();
        // The tap starts the store activity, which the shadow records instead of launching.
        Intent store = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.belviren.boardwalkapp", store.getDataString());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts [1, 10] against [1, 9]: the first parts tie and 10 beats 9.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        // The first parts already differ, 1 against 2, so the remaining parts of 1.9.9 are not
        // read.
        assertTrue(new Version("1.9.9").compareTo(new Version("2")) < 0);
        // The missing second part of "1" counts as 0, so [1, 0] ties with [1].
        assertEquals(0, new Version("1.0").compareTo(new Version("1")));
    }

    @Test
    public void configFallsBackToDefaultsAndIsFetchedAtMostHourly() throws Exception {
        ConfigManager config = BoardwalkApplication.getInstance().getConfig();
        // These are the defaults, read before any fetch, since wipe removed every key on the
        // server.
        assertTrue(config.isDisableSwipeLeftDelete());
        assertEquals(400, config.getSignificantMoveMinMeters(), 0);
        assertFalse(config.hasWebPassesRootUrl());
        assertEquals("1.0", config.getMinAppVersion());
        waitFor("the first fetch", () -> config.lastFetched != null);

        TestServer.setConfig(new JSONObject().put("webPassesRootUrl", "http://127.0.0.1:1337/passes/"));
        // The last fetch is under an hour old, so this refresh sends nothing and the new URL is
        // still absent after half a second.
        config.refresh();
        settle(500);
        assertNull(config.getWebPassesRootUrl());

        // 1000 * 60 * 61 = 3,660,000 ms, a minute past the hour, so the next refresh fetches
        // again.
        config.lastFetched = new Date(System.currentTimeMillis() - 1000 * 60 * 61);
        config.refresh();
        waitFor("the next fetch", config::hasWebPassesRootUrl);
    }
}
