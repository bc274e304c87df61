/*
 * Shows one Page in a scrolling detail screen: title, an optional deal banner, distance, an about
 * text, a photo and corner badges. The page to show is handed over through the static page field,
 * which onCreate binds once the views exist; bindPage also writes that field so later handlers can
 * read it. Tapping the deal banner opens PassWebViewActivity with the page's pass serial number,
 * and the map button asks for confirmation before starting walking navigation in Google Maps.
 * Badge and photo images load in the background through Parse files.
 */
package net.belviren.boardwalkapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.Analytics;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LocationTracker;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.util.BitmapUtils;
import net.belviren.boardwalkapp.util.ColorUtils;

public class PageDetailActivity extends BaseActivity {

    private ParallaxScrollView scrollView;
    /**
     * Shared static state: it must be set before this activity is created, and confirmOpenMap and
     * openPassWebView read it rather than taking a parameter.
     */
    public static Page page;

    private View photoFrame;
    private TextView aboutTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_page_detail);

        scrollView = (ParallaxScrollView) findViewById(R.id.scroll_view);
        photoFrame = findViewById(R.id.photo_frame);
        // Tapping the photo area closes the screen, just like the up button.
        photoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();   // return to the prior screen
            }
        });

        aboutTextView = (TextView) findViewById(R.id.about_text_view);

        // With no page set, the layout stays unbound and shows its default contents.
        if (page != null) {
            bindPage(page);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The reverse slide animation is used only when the launching intent carried the
                // useSlideOutTransition extra.
                if (getIntent().hasExtra("useSlideOutTransition")) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Fills every view from the given page, choosing between the deal layout and the plain layout
     * based on whether the page has deal text.
     */
    public void bindPage(Page page) {
        PageDetailActivity.page = page;

        final TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(page.getTitle());

        final TextView dealTextView = (TextView) findViewById(R.id.deal_text_view);
        View dealLayout = findViewById(R.id.deal_layout);
        // An empty or null deal text hides the whole deal banner and, further down, makes the four
        // corner badges show instead.
        boolean hasDeal = StringUtils.isNotEmpty(page.getDealText());
        if (!hasDeal) {
            dealLayout.setVisibility(View.GONE);
        } else {
            dealLayout.setVisibility(View.VISIBLE);
            dealTextView.setText(page.getDealText());
            if (page.getPlace() != null) {
                dealLayout.setBackgroundColor(page.getPlace().getColor());
            }
            View disclosure = findViewById(R.id.disclosure);
            // The banner becomes tappable only when the app config has a web passes root URL and
            // the page has a pass; otherwise the disclosure indicator is hidden and no click
            // listener is set.
            if (BoardwalkApplication.getInstance().getConfig().hasWebPassesRootUrl() && page.getPkPass() != null) {
                disclosure.setVisibility(View.VISIBLE);
                dealLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPassWebView();
                    }
                });
            } else {
                disclosure.setVisibility(View.GONE);
            }
            final ImageView badgeView = (ImageView) findViewById(R.id.deal_badge_view);
            // Picks one badge for the banner with the precedence SE over SW over NW over NE,
            // because the SW and SE checks overwrite any earlier choice; a page with NW and SE
            // badges shows SE.
            PageBadge badge = null;
            if (page.getPageBadgeNW() != null) {
                badge = page.getPageBadgeNW();
            } else if (page.getPageBadgeNE() != null) {
                badge = page.getPageBadgeNE();
            }
            if (page.getPageBadgeSW() != null) {
                badge = page.getPageBadgeSW();
            }
            if (page.getPageBadgeSE() != null) {
                badge = page.getPageBadgeSE();
            }
            if (badge != null && badge.getImage333() != null) {
                badge.getImage333().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        // The badge view's current height is used as both target dimensions, so
                        // the decoded bitmap is scaled to a square before being cut to a circle.
                        int d =  badgeView.getHeight();
                        Bitmap bitmap = BitmapUtils.decodeScaled(data, d, d);
                        badgeView.setImageBitmap(BitmapUtils.toCircle(bitmap));
                    }
                });
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }

        // set location and address
        Button mapButton = (Button) findViewById(R.id.map_button);
        TextView distanceTextView = (TextView) findViewById(R.id.distance_text_view);

        Place place = page.getPlace();
        if (place != null) {
            // The distance is computed once from the current tracked location when binding and is
            // not refreshed while the screen stays open.
            distanceTextView.setText(DistanceFormatter.describeDistance(place, LocationTracker.getInstance().getCurrentLocation(), this));

            // set the about paragraph
            final TextView aboutTextView = (TextView) findViewById(R.id.about_text_view);
            String about = place.getAbout();
            if (StringUtils.isNotBlank(about)) {
                // Newlines become <br> because Html.fromHtml ignores plain line breaks; the known
                // labels are then wrapped in <b> so they render bold.
                about = about.replace("\n", "<br>");
                about = about.replace("BOARDWALK DEAL:", "<b>BOARDWALK DEAL:</b>");
                about = about.replace("Phone:", "<b>Phone:</b>");
                about = about.replace("Hours:", "<b>Hours:</b>");
                about = about.replace("Open Daily:", "<b>Open Daily:</b>");
                about = about.replace("VENICE CRAWL PARTNER:", "<b>VENICE CRAWL PARTNER:</b>");
                aboutTextView.setText(Html.fromHtml(about));
                // LinkMovementMethod makes any links in the HTML text respond to taps.
                aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // set colors
            int primaryColor = place.getColor();
            distanceTextView.setTextColor(primaryColor);
            // The title uses a color chosen by ColorUtils.contrastColor from the place color,
            // while the distance and map button use the place color itself.
            titleTextView.setTextColor(ColorUtils.contrastColor(primaryColor));
            mapButton.setTextColor(primaryColor);

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmOpenMap();
                }
            });
        } else {
            // Without a place there is nothing to measure or navigate to, so both the map button
            // and the distance are hidden.
            mapButton.setVisibility(View.GONE);
            distanceTextView.setVisibility(View.GONE);
        }

        loadPhoto(page, (ParseImageView)findViewById(R.id.page_photo));

        // Corner badges are only loaded without a deal, since the deal banner already shows a
        // single badge.
        if (!hasDeal) {
            loadBadge(page.getPageBadgeNE(), (ParseImageView) findViewById(R.id.page_badge_ne));
            loadBadge(page.getPageBadgeNW(), (ParseImageView) findViewById(R.id.page_badge_nw));
            loadBadge(page.getPageBadgeSE(), (ParseImageView) findViewById(R.id.page_badge_se));
            loadBadge(page.getPageBadgeSW(), (ParseImageView) findViewById(R.id.page_badge_sw));
        }
    }

    /**
     * The serial number goes under the "serial-number-extra" key, which PassWebViewActivity reads
     * to build its URL.
     */
    private void openPassWebView() {
        String serialNumber = page.getPkPass().getSerialNumber();
        Intent intent = new Intent(getBaseContext(), PassWebViewActivity.class);
        intent.putExtra("serial-number-extra", serialNumber);
        startActivity(intent);
    }

    /**
     * Loads the page's best photo in the background; clearing the bitmap when there is none keeps
     * the view from showing an earlier image.
     */
    private void loadPhoto(Page page, ParseImageView imageView) {
        ParseFile image = page.getBestPhoto();
        if (image != null) {
            imageView.setParseFile(image);
            imageView.loadInBackground();
        } else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Loads a badge's image into its corner view, clearing the view when the badge or its image is
     * missing.
     */
    private void loadBadge(PageBadge pageBadge, ParseImageView imageView) {
        if (pageBadge != null) {
            ParseFile image = pageBadge.getImage333();
            if (image != null) {
                imageView.setParseFile(image);
                imageView.loadInBackground();
            } else {
                imageView.setImageBitmap(null);
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Asks before leaving the app; only the positive button logs an analytics event with the page
     * id, type and deal flag and then starts navigation.
     */
    private void confirmOpenMap() {
        if (page != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("pageId", page.getObjectId());
                            params.put("method", "Page Detail");
                            params.put("type", page.getType());
                            params.put("hasDeal", page.hasDealText() ? "yes" : "no");
                            Analytics.trackEvent("appOpenInMaps", params);

                            double latitude = page.getPlace().getLocation().getLatitude();
                            double longitude = page.getPlace().getLocation().getLongitude();

                            try {
                                URLEncoder.encode(page.getPlace().getAddress(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                // do nothing
                            }

                            // Locale.ENGLISH keeps a dot as the decimal separator, so a place at
                            // 34.0, -118.5 gives
                            // "google.navigation:q=34.000000,-118.500000&mode=w", where mode=w
                            // asks for walking directions.
                            String uriString = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f&mode=w", latitude, longitude);

                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(uriString));
                            // Setting the package sends the intent straight to the Google Maps app
                            // instead of showing a chooser.
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            // No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.would_you_like_to_open_map))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                    .show();
        }
    }
}
