/*
 * Drives PageDetailActivity with pages that are either read from the server and opened by a tap on
 * the main screen, or built locally and handed over through the static PageDetailActivity.page. It
 * checks the title, deal text, distance line, bold labels in the about text, the choice of deal
 * badge, the map prompt with its navigation intent, and the pass web view. DistanceFormatter is
 * also checked directly for feet, miles and an unknown location.
 */
package net.belviren.boardwalkapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import net.belviren.boardwalkapp.AppTest;
import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.TestServer;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.model.PlaceType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page detail screen and the pass web view. */
public class DetailTest extends AppTest {
    /**
     * Used only as two distinct badge images; dealBadgeTakesTheLowerCornersFirst expects the BLUE
     * one's colour at the centre of the shown badge.
     */
    private static final byte[] RED = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT);
    private static final byte[] BLUE = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC", Base64.DEFAULT);

    /** Opens the detail of the app's current page with a tap, as a person does. */
    private static PageDetailActivity openCurrentPage() throws Exception {
        // The detail is reached the way a person reaches it, so the intent the main screen starts,
        // extras included, is what builds the activity.
        MainScreen screen = new MainScreen(startAppWithLocation());
        waitFor("the page", () -> screen.currentPage() != null);
        screen.tapPage();
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        return Robolectric.buildActivity(PageDetailActivity.class, intent).setup().visible().get();
    }

    private static PageDetailActivity open(Page page) {
        // The static page is set before setup, so the activity binds this page with no intent and
        // no server fetch.
        PageDetailActivity.page = page;
        return Robolectric.buildActivity(PageDetailActivity.class).setup().visible().get();
    }

    /**
     * Builds an unsaved page; a null dealText leaves the deal field out, and withPlace false
     * leaves the page without a place, as pageWithoutAPlaceHidesTheMapButtonAndDistance needs.
     */
    private static Page localPage(String dealText, boolean withPlace) {
        Page page = ParseObject.create(Page.class);
        page.put("type", "place");
        page.put("title", "Local");
        page.put("photo", new ParseFile(PNG));
        if (dealText != null) page.put("dealText", dealText);
        if (withPlace) {
            PlaceType type = ParseObject.create(PlaceType.class);
            type.put("red", 10);
            type.put("green", 20);
            type.put("blue", 30);
            // The place is built with offset 0, which is the reference point for the distances in
            // distanceIsInFeetNearbyAndInMilesFurther.
            page.put("place", localPlace("Local Place", 0, type));
        }
        return page;
    }

    /**
     * Saves a PageBadge with an image333 file on the server and queries it back, so the page can
     * point at a badge object that has its file set.
     */
    private static PageBadge badge(byte[] image) throws Exception {
        String id = TestServer.create("PageBadge", new JSONObject().put("image333", TestServer.file("badge.png", image, "image/png")));
        return ParseQuery.getQuery(PageBadge.class).get(id);
    }

    private static String text(PageDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsThePlaceAndStartsNavigation() throws Exception {
        // These components are expected back later as the colour of the distance text.
        String type = placeType(20, 40, 160);
        String place = TestServer.create("Place", new JSONObject().put("name", "Deal Cafe")
                .put("location", TestServer.geoPoint(LATITUDE + 50 / 111320.0, LONGITUDE))
                .put("placeType", TestServer.pointer("PlaceType", type)).put("routeShortName", "Bus 2").put("address", "1 Ocean Front Walk")
                .put("about", "Great food.\nPhone: 555\nHours: 9-5"));
        // This badge goes into the SE slot; it is the only badge, so it is the one the detail must
        // load.
        String badge = TestServer.create("PageBadge", new JSONObject().put("image333", TestServer.file("b.png", BLUE, "image/png")));
        page("place", "Deal page", place, new JSONObject().put("dealText", "Two for one")
                .put("pageBadgeSE", TestServer.pointer("PageBadge", badge)));
        PageDetailActivity activity = openCurrentPage();

        assertEquals("Deal page", text(activity, R.id.title_text_view));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.title_text_view)).getCurrentTextColor());
        assertEquals("Two for one", text(activity, R.id.deal_text_view));
        // The distance and the place's routeShortName are joined by a bullet on one line.
        assertEquals("163 feet • Bus 2", text(activity, R.id.distance_text_view));
        assertEquals(Color.rgb(20, 40, 160), ((TextView) activity.findViewById(R.id.distance_text_view)).getCurrentTextColor());
        Spanned about = (Spanned) ((TextView) activity.findViewById(R.id.about_text_view)).getText();
        assertEquals("Great food.\nPhone: 555\nHours: 9-5", about.toString());
        StyleSpan[] bold = about.getSpans(0, about.length(), StyleSpan.class);
        // Two spans for three lines: the two labelled lines get bold spans and "Great food." gets
        // none; only the first span's text is checked.
        assertEquals(2, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Phone:", about.subSequence(about.getSpanStart(bold[0]), about.getSpanEnd(bold[0])).toString());
        // The badge image loads asynchronously, so the view has no drawable until the download
        // finishes.
        waitFor("the deal badge", () -> ((ImageView) activity.findViewById(R.id.deal_badge_view)).getDrawable() != null);

        activity.findViewById(R.id.map_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.would_you_like_to_open_map), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the prompt, and settle(100) gives posted work time to run
        // before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // The navigation URI and the Maps package must both match, so the intent goes to Maps'
        // navigation and not to a chooser.
        assertEquals("google.navigation:q=33.986617,-118.473312&mode=w", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        waitFor("the analytics event", () -> TestServer.find("AnalyticsEvent",
                new JSONObject().put("name", "appOpenInMaps")).length() == 1);
    }

    @Test
    public void passDealOpensThePassWebView() throws Exception {
        // The pass URL is built from this config root; the expected result is the root followed by
        // the pass's serialNumber.
        TestServer.setConfig(new JSONObject().put("webPassesRootUrl", "http://127.0.0.1:1337/passes/"));
        String pass = TestServer.create("PKPass", new JSONObject().put("serialNumber", "P-7"));
        page("place", "Pass page", place("Pass Cafe", 50, placeType(1, 1, 1)), new JSONObject()
                .put("dealText", "Free coffee").put("pkpass", TestServer.pointer("PKPass", pass)));
        PageDetailActivity activity = openCurrentPage();
        // The config arrives asynchronously and the first bind may have run without it, so the
        // page is bound again once the root URL is known.
        waitFor("the config", () -> BoardwalkApplication.getInstance().getConfig().hasWebPassesRootUrl());
        activity.bindPage(PageDetailActivity.page);

        // A visible disclosure marks the deal row as one that opens the pass.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disclosure).getVisibility());
        activity.findViewById(R.id.deal_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PassWebViewActivity web = Robolectric.buildActivity(PassWebViewActivity.class, intent).setup().get();
        // The web view's last loaded URL is the root with "P-7" appended.
        assertEquals("http://127.0.0.1:1337/passes/P-7", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void distanceIsInFeetNearbyAndInMilesFurther() {
        Place place = localPage(null, true).getPlace();
        Location here = new Location("gps");
        here.setLatitude(LATITUDE + 150 / 111320.0);
        here.setLongitude(LONGITUDE);
        // Here is 150 north of the place's offset 0, giving "490 feet"; 2000 gives "1.2 miles"; a
        // null location gives an empty string.
        assertEquals("490 feet", DistanceFormatter.describeDistance(place, here, BoardwalkApplication.getInstance()));
        here.setLatitude(LATITUDE + 2000 / 111320.0);
        assertEquals("1.2 miles", DistanceFormatter.describeDistance(place, here, BoardwalkApplication.getInstance()));
        assertEquals("", DistanceFormatter.describeDistance(place, null, BoardwalkApplication.getInstance()));
    }

    @Test
    public void dealBadgeTakesTheLowerCornersFirst() throws Exception {
        Page page = localPage("Deal", true);
        // Both a NW and an SE badge are set; the SE badge is the one expected on screen.
        page.put("pageBadgeNW", badge(RED));
        page.put("pageBadgeSE", badge(BLUE));
        PageDetailActivity activity = open(page);
        ImageView badgeView = (ImageView) activity.findViewById(R.id.deal_badge_view);
        waitFor("the deal badge", () -> badgeView.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) badgeView.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // Without a pkpass the deal row has no click listener and the disclosure is GONE.
        assertFalse(activity.findViewById(R.id.deal_layout).hasOnClickListeners());
        assertEquals(View.GONE, activity.findViewById(R.id.disclosure).getVisibility());
    }

    @Test
    public void pageWithoutAPlaceHidesTheMapButtonAndDistance() {
        // No place and no deal: the map button, the distance and the deal row are all GONE, while
        // the title stays visible.
        PageDetailActivity activity = open(localPage(null, false));
        assertEquals(View.GONE, activity.findViewById(R.id.map_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.distance_text_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deal_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.title_text_view).getVisibility() == View.VISIBLE);
    }
}
