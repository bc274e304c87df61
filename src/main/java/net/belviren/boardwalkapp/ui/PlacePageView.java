/*
 * Shows one page as a card with a photo, a title, an optional distance line, a disclosure icon and
 * four corner badges, all filled in by bindPage. Images come from Parse files loaded in the
 * background, with a placeholder bitmap shared across instances shown first. The view also serves
 * a swipe pager as an overlay host, offering its yes and no overlays only when the bound page is a
 * place page. Each bindPage call resets the photo and the text and disclosure visibility before
 * applying the new page, so the view can be reused.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.LocationTracker;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.util.ColorUtils;

/**
 * Custom view for showing a single place page.
 */
public class PlacePageView extends FrameLayout implements SwipePager.OverlayHost {

    Context context;
    View pageView;

    View noOverlay;
    View yesOverlay;
    ImageView photoView;
    /**
     * Decoded once and shared by every instance through this static field.
     */
    static Bitmap placeholderBitmap;
    Bitmap photoBitmap;

    Page page;
    boolean disclosureShown;

    public PlacePageView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.instruct_loading);
        }
        // Inflated without a parent and then added, so the layout becomes this FrameLayout's only
        // child.
        pageView = inflate(getContext(), R.layout.view_place_page, null);
        yesOverlay = pageView.findViewById(R.id.yes_overlay);
        noOverlay = pageView.findViewById(R.id.no_overlay);
        addView(pageView);
        // The same page_photo view is later cast to ParseImageView, so it must be an instance of
        // both types.
        photoView = (SquareImageView)pageView.findViewById(R.id.page_photo);
        photoView.setImageBitmap(placeholderBitmap);
        // Starts empty, with the title, distance and disclosure hidden until a page is bound.
        setPage(null);
    }

    public void setPage(Page page) {
        bindPage(page, false);
    }

    public void bindPage(final Page page, boolean hasError) {
        this.page = page;
        final TextView titleText = (TextView) pageView.findViewById(R.id.title_text_view);
        final TextView distanceText = (TextView) pageView.findViewById(R.id.distance_text_view);
        final ImageView disclosure = (ImageView) findViewById(R.id.disclosure);
        photoView.setImageBitmap(placeholderBitmap);
        if (photoBitmap != null) photoBitmap.recycle();

        if (page == null) {
            titleText.setVisibility(GONE);
            distanceText.setVisibility(GONE);
            disclosure.setVisibility(GONE);
            disclosure.setImageDrawable(null);
            disclosureShown = false;
        } else {
            // Overlays follow isPlacePage, even when no disclosure icon ends up visible.
            disclosureShown = page.isPlacePage();
            titleText.setVisibility(VISIBLE);
            final int titleWithoutAgency = 22;
            titleText.setTextSize(titleWithoutAgency);
            titleText.setText(page.getTitle());
            Place place = page.getPlace();
            if (place != null) {
                // The distance text is empty when no current location is known.
                distanceText.setText(DistanceFormatter.describeDistance(place, LocationTracker.getInstance().getCurrentLocation(), context));
                final int color = place.getColor();
                // The title gets a color contrasting with the place color, while the distance text
                // uses the place color itself.
                titleText.setTextColor(ColorUtils.contrastColor(color));
                distanceText.setTextColor(color);
                distanceText.setVisibility(VISIBLE);
                final PlaceType placeType = place.getPlaceType();
                if (placeType != null) {
                    final Drawable drawable = placeType.getDisclosureDrawable(context);
                    disclosure.setImageDrawable(drawable);
                    disclosure.setVisibility(VISIBLE);
                } else {
                    disclosure.setVisibility(GONE);
                }
            } else {
                distanceText.setVisibility(GONE);
            }
            // isPlace, which is checked separately from isPlacePage, hides the disclosure for
            // other pages even if a place type supplied an icon.
            if (!page.isPlace()) {
                disclosure.setVisibility(GONE);
            }
            loadPhoto(page, (ParseImageView)findViewById(R.id.page_photo));
            loadBadge(page.getPageBadgeNE(), (ParseImageView) findViewById(R.id.page_badge_ne));
            loadBadge(page.getPageBadgeNW(), (ParseImageView) findViewById(R.id.page_badge_nw));
            loadBadge(page.getPageBadgeSE(), (ParseImageView) findViewById(R.id.page_badge_se));
            loadBadge(page.getPageBadgeSW(), (ParseImageView) findViewById(R.id.page_badge_sw));
        }
    }

    private void loadPhoto(Page page, ParseImageView imageView) {
        ParseFile bestFile = page.getBestPhoto();
        if (bestFile != null) {
            imageView.setParseFile(bestFile);
            imageView.loadInBackground();
        } else {
            // Clearing the image when there is no file keeps a reused view from showing an earlier
            // page's photo.
            imageView.setImageBitmap(null);
        }
    }

    /**
     * A missing badge or badge image clears that corner for the same reason.
     */
    private void loadBadge(PageBadge badge, ParseImageView imageView) {
        if (badge != null) {
            ParseFile file = badge.getImage333();
            if (file != null) {
                imageView.setParseFile(file);
                imageView.loadInBackground();
            } else {
                imageView.setImageBitmap(null);
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
    }

    @Override
    public boolean hasOverlays() {
        return disclosureShown;
    }

    @Override
    public View getYesOverlay() {
        return yesOverlay;
    }

    @Override
    public View getNoOverlay() {
        return noOverlay;
    }
}
