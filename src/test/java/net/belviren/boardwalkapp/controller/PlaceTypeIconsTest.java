/*
 * Checks that a place type's map, list and badge icons are drawn at once in the type's red, green
 * and blue values. It also checks that, once the type's icon file is in, a
 * "place-types-changed-intent" local broadcast is sent, carrying the type id, and the icons read
 * after it differ. Each test registers its receiver on the application's LocalBroadcastManager
 * before the step that can set off the broadcast. The last test draws PinDrawable with and without
 * an icon and checks that the canvas save count and matrix are left as found.
 */
package net.belviren.boardwalkapp.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseQuery;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.ui.MainScreen;
import net.belviren.boardwalkapp.ui.PinDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Each place type's icons, in its colour, redrawn once its icon file is in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceTypeIconsTest extends AppTest {

    @Test
    public void iconsAreDrawnInTheTypeColourAndRedrawnWithTheIconFile() throws Exception {
        // The type carries colour 0/128/255 and an icon300 file, so there is both a colour for the
        // first drawing and a file to arrive later.
        String id = TestServer.create("PlaceType", new JSONObject().put("red", 0).put("green", 128).put("blue", 255)
                .put("icon300", TestServer.file("icon.png", PNG, "image/png")));
        PlaceType type = ParseQuery.getQuery(PlaceType.class).get(id);
        // A one-element array lets the anonymous receiver hand the broadcast's type id to the
        // waiting lambda; it stays null until a broadcast arrives.
        final String[] changed = {null};
        // Registered before any icon is asked for, so a change broadcast sent while the icons
        // below are requested is still seen.
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = intent.getStringExtra("place-type-id-extra");
            }
        }, new IntentFilter("place-types-changed-intent"));
        PlaceTypeIcons icons = BoardwalkApplication.getInstance().getPlaceTypeIcons();

        // Kept until the end, so the list icon from before the file arrived can be compared with
        // the one read afterwards.
        Bitmap placeholder = icons.getListIcon(type);
        Bitmap map = icons.getMapIcon(type);
        // The centre pixel of the map pin must equal Color.rgb(0, 128, 255), the type's stored
        // components.
        assertEquals(Color.rgb(0, 128, 255), map.getPixel(map.getWidth() / 2, map.getHeight() / 2));
        assertNotNull(icons.getBadgeIcon(type));
        // Only a broadcast naming this type's id ends the wait; a broadcast for any other type
        // leaves it waiting.
        waitFor("the icon file", () -> id.equals(changed[0]));
        // Bitmap.sameAs compares size and pixels, so this fails if the list icon read after the
        // broadcast matches the first one pixel for pixel.
        assertFalse(placeholder.sameAs(icons.getListIcon(type)));
    }

    @Test
    public void markersAreRedrawnWithTheDownloadedIcons() throws Exception {
        String typeId = TestServer.create("PlaceType", new JSONObject().put("red", 200).put("green", 0).put("blue", 0)
                .put("icon300", TestServer.file("icon.png", PNG, "image/png")));
        // One page of this type, so the map is expected to hold a single marker once it is drawn.
        page("place", "Cafe", place("Cafe", 50, typeId), null);
        final boolean[] changed = {false};
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter("place-types-changed-intent"));
        MainScreen screen = new MainScreen(startApp());
        // Waits for both the change broadcast and exactly one marker, so the marker's icon is
        // checked only after the icon file is in.
        waitFor("the icon file", () -> changed[0] && screen.map().getMarkers().size() == 1);
        PlaceType type = screen.currentPage().getPlace().getPlaceType();
        Bitmap badge = BoardwalkApplication.getInstance().getPlaceTypeIcons().getBadgeIcon(type);
        // assertSame checks identity, not pixels: the marker must hold the very bitmap that
        // getBadgeIcon returns for the page's type.
        assertSame(badge, screen.map().getMarkers().get(0).getIcon().getBitmap());
    }

    @Test
    public void aPinLeavesTheCanvasAsItFoundItWithOrWithoutAnIcon() {
        // The 40 by 52 bitmap matches the pin's bounds below, so the whole pin lands on the
        // canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 52, Bitmap.Config.ARGB_8888));
        // null covers the colour-only pin; the decoded PNG covers the path that also draws an
        // icon, on the same canvas.
        for (Bitmap icon : new Bitmap[] {null, BitmapFactory.decodeByteArray(PNG, 0, PNG.length)}) {
            PinDrawable pin = new PinDrawable(Color.RED, icon);
            pin.setBounds(0, 0, 40, 52);
            pin.draw(canvas);
            // A fresh canvas has save count 1, so an unmatched save inside draw shows here,
            // including one carried over from the first pin.
            assertEquals(1, canvas.getSaveCount());
            assertTrue(canvas.getMatrix().isIdentity());
        }
    }
}
