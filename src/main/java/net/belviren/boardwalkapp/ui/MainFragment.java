/*
 * Drives the app's main screen, which switches between a swipeable stack of pages over a map and a
 * list mode where a sidebar of liked places sits beside an interactive map. Swipes arrive through
 * the pager's listener, record likes through the likes manager, update the activity's title and
 * buttons, and redraw map markers. While the fragment is resumed, broadcasts from the managers
 * refresh the pager, the list and the markers. The map is created lazily by getMap, and every
 * marker redraw clears the map and rebuilds markerToLike, which the click and info-window handlers
 * use to find the like behind a marker. Layout-dependent sizing waits for a global layout pass,
 * and a shake puts the previous swipe back on the pager.
 */
package net.belviren.boardwalkapp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseGeoPoint;
import com.squareup.seismic.ShakeDetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.controller.Analytics;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;
import net.belviren.boardwalkapp.controller.LikesManager;
import net.belviren.boardwalkapp.controller.PageManager;
import net.belviren.boardwalkapp.controller.PlaceTypeIcons;

/**
 * Retained across configuration changes (see onCreate) and registered as the shake detector's
 * listener, so hearShake is called on shakes between onResume and onPause.
 */
public class MainFragment extends Fragment implements ShakeDetector.Listener {

    /**
     * Values held by viewMode; an int field starts at 0, so a fragment with no saved state opens
     * in pages mode.
     */
    private static int MODE_PAGES = 0;
    private static int MODE_LIST = 1;
    private int viewMode; // pages, list

    /**
     * Badge marker drawn over the focused place by showPlaceMarkers and never added to
     * markerToLike; a right swipe turns it into a plain centred icon and a left swipe removes it
     * (updateSelectedMarker).
     */
    private Marker selectedPlaceMarker;
    private Marker focusedMarker; // in Pages mode, the nearby marker of the focused place

    private PageAdapter pagerAdapter;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    private View rootView;
    private FrameLayout mapContainer;
    private SwipePager swipePager;
    private LinearLayout foregroundLayout;
    private SidebarListView sidebar;
    private RelativeLayout likeButtons;
    private Button likeButton;
    private Button nopeButton;

    private Like selectedLike; // list mode, which like is selected
    private Page currentPage; // page mode, which page is currently showing
    private int lastLikeCount; // last known number of likes, used to detect changes
    private boolean undoHintShowing; // if the snackbar message is currently showing
    private boolean undoAvailable; // if the undo screen is currently available
    private int foregroundHeight = -1; // -1 indicates not yet calculated
    private int foregroundWidth = -1; // -1 indicates not yet calculated
    private int initialForegroundWidth = -1; // -1 indicates not yet calculated
    /**
     * Edge length in pixels shared by the like and nope buttons, computed in the pages-mode layout
     * callback.
     */
    private int likeButtonSize;
    /**
     * Whether the pages map is in the close, tilted view; toggled by map taps and reset to false
     * by any selectPage call made without tilt.
     */
    private boolean tiltEnabled;
    /**
     * False until the first pages-mode layout pass; that pass moves the camera without animation,
     * and later passes animate.
     */
    private boolean laidOut = false;

    /**
     * Keys each marker on the map to one like of its place, for the info-window and marker-click
     * handlers; cleared and refilled by each of the three show*Markers methods.
     */
    private HashMap<Marker, Like> markerToLike = new HashMap<Marker, Like>(); // used for Markers

    /**
     * Decoded in onCreateView and handed to the activity by updateActivityActions: the first in
     * pages mode, the second in list mode.
     */
    private Bitmap boardwalkTitleImage;
    private Bitmap mapTitleImage;

    /**
     * Created once in onCreate; because the instance is retained, the same detector is started in
     * onResume and stopped in onPause.
     */
    private ShakeDetector shakeDetector;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true);
        // Keeps this instance across configuration changes, so fields such as googleMap,
        // currentPage and the detector survive while the views are rebuilt in onCreateView.
        this.setRetainInstance(true);

        shakeDetector = new ShakeDetector(this);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        FragmentManager fm = getChildFragmentManager();
        // The map fragment is a child of this fragment; after recreation the child manager already
        // holds it under the container id, so a second map is not added.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);

        if (mapFragment == null) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            // Scroll gestures start off to match pages mode, where the map stays fixed;
            // configureMapUi later turns all gestures on in list mode.
            mapOptions.scrollGesturesEnabled(false);
            mapFragment = SupportMapFragment.newInstance(mapOptions);
            fm.beginTransaction().add(R.id.map_container, mapFragment).commit();
        }

        if (bundle != null) {
            viewMode = bundle.getInt("ViewModeExtra");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode, the last like count and the selected like's object id are saved;
        // onCreateView reads them back and resolves the id through the likes manager.
        outState.putInt("ViewModeExtra", viewMode);
        outState.putInt("LastLikeCountExtra", lastLikeCount);

        if (selectedLike != null) {
            outState.putString("SelectedMapLikeId", selectedLike.getObjectId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // if returning from savedInstanceState, restore view mode
            viewMode = savedInstanceState.getInt("ViewModeExtra");
            lastLikeCount = savedInstanceState.getInt("LastLikeCountExtra");

            // The restored like count is the baseline refreshLikesList compares against; on a
            // fresh start the else branch takes the current count, so the first refresh sees no
            // change.
            String selectedId = savedInstanceState.getString("SelectedMapLikeId");
            if (selectedId != null) {
                Like like = getLikesManager().findLikeByObjectId(selectedId);
                // A like removed since the state was saved is dropped, leaving no selection rather
                // than pointing the sidebar at a removed like.
                if (like != null && !like.isRemoved()) {
                    selectedLike = like;
                }
            }
        } else {
            // initial UI setup
            lastLikeCount = getLikesManager().likeCount();
        }

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Container holding both the like and nope buttons; it slides together with the pager when
        // the mode changes.
        likeButtons = (RelativeLayout) rootView.findViewById(R.id.like_buttons);

        likeButton = (Button) rootView.findViewById(R.id.like_button);
        likeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The buttons go through the pager, so a tap and a gesture both reach
                        // onPageTransition by the same path.
                        swipePager.selectPreviousPage();
                    }
                }
        );

        // Mirror of the like button: moves the pager the other way and reaches onPageTransition
        // through the same path.
        nopeButton = (Button) rootView.findViewById(R.id.nope_button);
        nopeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipePager.selectNextPage();
                    }
                }
        );

        // The sidebar starts hidden and only becomes visible in setViewMode's list branch; a
        // restored selection is applied now so the list already shows it when revealed.
        sidebar = (SidebarListView) rootView.findViewById(R.id.sidebar);
        sidebar.setMainFragment(this);
        sidebar.setVisibility(View.GONE);
        if (selectedLike != null) {
            sidebar.selectLike(selectedLike);
        }

        // setup the foreground
        mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);
        foregroundLayout = (LinearLayout) rootView.findViewById(R.id.foreground_layout);

        // create the page swiper
        swipePager = (SwipePager) rootView.findViewById(R.id.view_pager);
        // Taps, swipes, selections and movement changes from the pager all come back through
        // pageChangeListener.
        swipePager.setOnPageChangeListener(pageChangeListener);
        // Map sizing and button sizing wait for the first layout pass of the newly inflated views;
        // the callback registered here runs once.
        setupLayoutCallback(viewMode);
        swipePager.setVisibility(View.VISIBLE);
        // The adapter reads pages and likes from the shared managers; onResume asks it to load
        // pages while its first item is still null.
        pagerAdapter = new PageAdapter(getPageManager(), getLikesManager(), getActivity());
        swipePager.setAdapter(pagerAdapter);

        swipePager.setPagingEnabled(true);

        // Decoded again each time the views are created, which happens after every configuration
        // change of the retained fragment.
        boardwalkTitleImage = BitmapFactory.decodeResource(getResources(), R.drawable.title_boardwalk);
        mapTitleImage = BitmapFactory.decodeResource(getResources(), R.drawable.title_map);

        // Sets the activity's title image and buttons for the restored or default mode before the
        // view is returned.
        updateActivityActions();
        return rootView;
    }

    /**
     * Called after a place page is swiped away, with true for a right swipe and false for a left
     * one. A right swipe keeps the badge marker but gives it the plain map icon anchored at its
     * centre, so it stays on the map as an ordinary marker; a left swipe removes it. Nothing is
     * done to the badge when there is no current place or no badge. The plain marker under the
     * badge is removed in both directions.
     */
    private void updateSelectedMarker(boolean direction) {
        Place place = getCurrentPlace();
        Marker selected = selectedPlaceMarker;
        if (place != null && selected != null) {
            if (direction) {
                Bitmap bitmap = BoardwalkApplication.getInstance().getPlaceTypeIcons().getMapIcon(place.getPlaceType());
                selected.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                selected.setAnchor(0.5f, 0.5f);
            } else {
                selected.remove();
            }
        }

        if (focusedMarker != null) {
            focusedMarker.remove();
        }
    }

    @Override
    public void onResume() {
        // List mode needs at least one like; if every like disappeared while paused, fall back to
        // pages mode with the slide animation.
        if (viewMode == MODE_LIST && !getLikesManager().hasLikes()) {
            // list mode is not available, go back to Pages
            setViewMode(MODE_PAGES, true);
        }

        // Adds a listener so we can be informed whenever likes change
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext())
                .registerReceiver(likesChangedReceiver,
                        new IntentFilter("likes-changed-intent")
                );

        // Adds a listener so we can be informed whenever pages are refreshed
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext())
                .registerReceiver(pagesChangedReceiver,
                        new IntentFilter("pages-changed-intent")
                );

        // Adds a listener so we can be informed whenever place types are refreshed
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext())
                .registerReceiver(placeTypesChangedReceiver,
                        new IntentFilter("place-types-changed-intent")
                );

        // Adds a listener so we can be informed whenever page is inserted
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext())
                .registerReceiver(pageInsertedReceiver,
                        new IntentFilter("page-inserted-intent")
                );

        // Adds a listener so we can be informed whenever location is updated
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext())
                .registerReceiver(locationChangedReceiver,
                        new IntentFilter("current-location-updated-intent")
                );

        // An empty first slot means no pages are loaded yet, so they are requested without
        // replacing the top page. The receivers registered above are removed again in onPause, so
        // broadcasts sent while paused are missed; the refreshLikesList call below catches up on
        // like count changes.
        if (pagerAdapter.getItem(0) == null) {
            pagerAdapter.refreshPages(false);
        }

        // With false, the list and markers are refreshed only when the like count differs from the
        // last known count.
        refreshLikesList(false);

        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Listening starts here and stops in onPause, so shakes are ignored while the fragment is
        // not resumed.
        shakeDetector.start(sensorManager);

        super.onResume();

        // In pages mode the next page is requested now; in list mode the same call happens at the
        // end of the slide back to pages.
        if (viewMode == MODE_PAGES) {
            refreshPagesState();
        }
    }

    @Override
    public void onPause() {
        // Removes the five receivers added in onResume, matching each registration one for one.
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).unregisterReceiver(likesChangedReceiver);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).unregisterReceiver(pagesChangedReceiver);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).unregisterReceiver(pageInsertedReceiver);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).unregisterReceiver(placeTypesChangedReceiver);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).unregisterReceiver(locationChangedReceiver);

        shakeDetector.stop();

        super.onPause();
    }

    /**
     * Creates the map on first use and wires its click, marker and info-window listeners once;
     * every later call returns the cached instance.
     */
    private GoogleMap getMap() {
        if (googleMap == null) {
            googleMap = mapFragment.getMap();
            // Shows the device's location layer; the built-in location button stays hidden through
            // configureMapUi.
            googleMap.setMyLocationEnabled(true);
            googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());

            // Tapping empty map in pages mode toggles between the flat view and the close tilted
            // view of the current page; in list mode it clears the selection in both map and
            // sidebar and shows every liked place.
            googleMap.setOnMapClickListener(
                    new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (viewMode == MODE_PAGES) {
                                // toggle tilt for pages map
                                tiltEnabled = !tiltEnabled;
                                selectPage(getCurrentPage(), true, tiltEnabled);
                            } else {
                                // unselect any list item
                                selectedLike = null;
                                showAllMarkers();
                                sidebar.selectLike(null);
                            }
                        }
                    }
            );

            // Info-window taps open the detail screen for the like behind the marker; the
            // pages-mode badge has no entry in markerToLike, so tapping its window does nothing.
            googleMap.setOnInfoWindowClickListener(
                    new GoogleMap.OnInfoWindowClickListener() {
                        public void onInfoWindowClick(Marker marker) {
                            rootView.playSoundEffect(SoundEffectConstants.CLICK);
                            Like like = markerToLike.get(marker);
                            if (like != null) {
                                Page page = like.getPage();
                                if (page != null && page.isPlace()) {
                                    showPageDetail(page, "Map InfoWindow Tap");
                                }
                            }
                        }
                    }
            );

            // In pages mode any marker tap opens the current page's detail, whichever marker was
            // hit; in list mode the tapped marker's like is selected in the sidebar and on the
            // map.
            googleMap.setOnMarkerClickListener(
                    new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            if (viewMode == MODE_PAGES) {
                                Page page = currentPage;
                                if (page != null && page.isPlace()) {
                                    showPageDetail(currentPage, "Pages Map Marker Tap");
                                }
                            } else {
                                Like like = markerToLike.get(marker);
                                if (like != null) {
                                    sidebar.selectLike(like);
                                    selectLike(like);
                                }
                            }

                            // Returning true consumes the tap, so the map skips its default of
                            // centring on the marker and opening its info window.
                            return true;
                        }
                    }
            );

            // googleMap is assigned before this call, so the getMap call inside configureMapUi
            // returns the cached map instead of repeating this setup.
            configureMapUi(viewMode);
        }
        return googleMap;
    }

    /**
     * Records the selection, which refreshMapMarkers and onSaveInstanceState read later, then
     * redraws the markers with this like's place highlighted.
     */
    public void selectLike(Like like) {
        selectedLike = like;
        showLikeMarkers(like);
    }

    /**
     * Logs an analytics event carrying the page id, type, deal flag and how the detail was opened,
     * then starts the detail activity.
     */
    public void showPageDetail(Page page, String method) {
        // track the event
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("pageId", page.getObjectId());
        dimensions.put("method", method);
        dimensions.put("type", page.getType());
        dimensions.put("hasDeal", page.hasDealText() ? "yes" : "no");
        Analytics.trackEvent("appPlaceDetailView", dimensions);

        // The intent carries no extras, so the page reaches the detail activity only through this
        // static field, which must be set before startActivity.
        PageDetailActivity.page = page;
        Intent intent = new Intent(getActivity(), PageDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Updates the action bar count at once, then posts the list refresh to the sidebar's queue so
     * it runs on a later pass of the UI thread; true forces the adapter to redraw even when the
     * count is unchanged.
     */
    private BroadcastReceiver likesChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateActivityActions();
            sidebar.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshLikesList(true);
                        }
                    }
            );
        }
    };

    /**
     * Only location updates flagged significant cause a refresh, and that refresh redraws the list
     * rows even when the like count is unchanged.
     */
    private BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSignificantChange = intent.getBooleanExtra("significant-location-change-intent-extra", false);
            if (isSignificantChange) {
                refreshLikesList(true);
            }
        }
    };

    /**
     * Keeps the current top page unless the sender asked to change it or the page manager no
     * longer contains the page on screen. Example: a refresh that drops the displayed page arrives
     * with false and is upgraded to true, so the adapter replaces the top page.
     */
    private BroadcastReceiver pagesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean changeTopPage = bundle.getBoolean("change-top-extra-key");
            Log.d("BW", "Main Frag Pages Changed: " + String.valueOf(changeTopPage));

            if (!changeTopPage) {
                if (!getPageManager().containsPage(currentPage)) {
                    Log.d("BW", "Main Frag Pages Changed CHANGE TOP!");
                    changeTopPage = true;
                }
            }

            pagerAdapter.refreshPages(changeTopPage);
        }
    };

    /**
     * Re-runs refreshPagesState, which asks the pager for its next page only while no undo page is
     * held.
     */
    private BroadcastReceiver pageInsertedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPagesState();
        }
    };

    /**
     * updates the pages screen depending on whether the previous command is available
     */
    private synchronized void refreshPagesState() {
        // Synchronized with hearShake on this fragment, so a shake and a page load do not run at
        // once. Once loadNextPage returns true, later calls skip loading until undoAvailable is
        // cleared, which only happens when the tagged-page snackbar is dismissed.
        if (viewMode == MODE_PAGES && !undoAvailable) {
            undoAvailable = swipePager.loadNextPage();
        }
    }

    /**
     * Rebuilds the activity's title image and buttons for the current mode, reading the like count
     * fresh each time. In list mode the right button opens the full likes list with the count
     * shown and the left button returns to pages. In pages mode the left button is removed and the
     * map button gets a listener only when there is at least one like; with 0 likes it is given a
     * null listener and count 0.
     */
    private void updateActivityActions() {
        MainActivity activity = (MainActivity) getActivity();
        int likeCount = getLikesManager().likeCount();
        if (viewMode == MODE_LIST) {
            activity.setTitleImage(mapTitleImage);
            activity.setRightButton(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLikesList();
                        }
                    },
                    getString(R.string.list),
                    true,
                    likeCount
            );
            activity.setLeftButton(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setViewMode(MODE_PAGES, true);
                        }
                    }
            );
        } else if (viewMode == MODE_PAGES) {
            activity.setTitleImage(boardwalkTitleImage);
            activity.setLeftButton(null);
            if (likeCount == 0) {
                activity.setMapButton(null, 0);
            } else {
                activity.setMapButton(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setViewMode(MODE_LIST, true);
                            }
                        },
                        likeCount
                );
            }
        }
    }

    /**
     * Receives every pager event; onPageTransition records likes, and the button enabling in
     * onPageSelected and onMoveStateChanged keeps taps from overlapping a swipe.
     */
    private SwipePager.PageChangeListener pageChangeListener = new SwipePager.PageChangeListener() {

        @Override
        public void onPageTapped(Page page) {
            if (page != null) {
                // This page type opens the app's store listing instead of a detail screen; if no
                // activity handles the market scheme, the web listing is opened instead.
                if ("instructUpdateApp".equals(page.getType())) {
                    // launch the app store
                    String appPackageName = getActivity().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else {
                    // Any other page opens a detail screen only when it is a place.
                    if (page.isPlace()) {
                        showPageDetail(page, "Page Tap");
                    }
                }
            }
        }

        @Override
        public void onTaggedPageShown(Page page) {
            // Shows the page manager's tag text. However the snackbar is dismissed, its callback
            // cancels all of the app's notifications, clears the manager's current page and clears
            // undoAvailable, which lets refreshPagesState load the next page again.
            String message = getPageManager().getCurrentPageTag();

            Snackbar.Callback callback = new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    getPageManager().clearCurrentPage();
                    undoAvailable = false;
                }
            };

            showSnackbar(message, Snackbar.LENGTH_LONG, callback);
        }

        @Override
        public void onPageTransition(Page page, int state) {
            if (page != null) {
                // Every swipe is recorded, place or not, before the direction is examined.
                getPageManager().recordSwipe(page);

                LikesManager likesManager = getLikesManager();

                if (state == 1) {
                    // right swipe
                    if (page.isPlacePage()) {
                        // track the event
                        Map<String, String> dimensions = new HashMap<String, String>();
                        dimensions.put("pageId", page.getObjectId());
                        dimensions.put("direction", "right");
                        dimensions.put("type", page.getType());
                        dimensions.put("hasDeal", page.hasDealText() ? "yes" : "no");
                        Analytics.trackEvent("appPageSwipe", dimensions);

                        // The like is added before updateActivityActions runs at the end, so the
                        // map button count already includes it.
                        likesManager.addLike(page);

                        // display the swipe right help if necessary
                        showSwipeRightHint();

                        // update the markers of the swiped place
                        updateSelectedMarker(true);

                        // Pages that carry a pass also show a short confirmation that the coupon
                        // was saved.
                        if (page.hasPkPass()) {
                            showSnackbar(getString(R.string.coupon_saved), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                } else if (state == -1) {
                    // left swipe
                    if (page.isPlacePage()) {
                        // track the event
                        Map<String, String> dimensions = new HashMap<String, String>();
                        dimensions.put("pageId", page.getObjectId());
                        dimensions.put("direction", "left");
                        dimensions.put("type", page.getType());
                        dimensions.put("hasDeal", page.hasDealText() ? "yes" : "no");

                        // A left swipe is only tracked when the page was liked, and that like is
                        // removed unless the configuration disables left-swipe deletion; the hint
                        // and the marker update happen whether or not it was liked.
                        boolean liked = likesManager.isLiked(page);
                        if (liked) {
                            Analytics.trackEvent("appPageSwipe", dimensions);

                            // swiped left on a place that we previously liked
                            if (!BoardwalkApplication.getInstance().getConfig().isDisableSwipeLeftDelete()) {
                                // remove the like
                                likesManager.removeLike(page);
                            }
                        }

                        // display the swipe left help if necessary
                        showSwipeLeftHint();

                        // update the markers of the swiped place
                        updateSelectedMarker(false);
                    }
                }

                // Runs after every non-null transition so the map button reflects likes just added
                // or removed.
                updateActivityActions();
            }
        }

        @Override
        public void onPageInserted(Page page) {
        }

        @Override
        public void onPageSelected(Page page) {
            // Selection re-enables both buttons, then in pages mode animates the camera to the new
            // page's place in the flat view, which also turns tilt off.
            likeButton.setEnabled(true);
            nopeButton.setEnabled(true);
            if (viewMode == MODE_PAGES) {
                selectPage(page, true, false);
            }
        }

        @Override
        public void onScrolled(float y, float distance) {
        }

        @Override
        public void onMoveStateChanged(int state) {
            // Both buttons work only while the pager is idle, so a tap cannot start a second swipe
            // while one is under way.
            nopeButton.setEnabled(state == SwipePager.MOVE_IDLE);
            likeButton.setEnabled(state == SwipePager.MOVE_IDLE);
        }
    };

    /**
     * In list mode every place type change redraws the markers. In pages mode the markers are
     * redrawn only when the current place's type id equals the id in the intent; no current place,
     * or a place with no type, skips the redraw.
     */
    private BroadcastReceiver placeTypesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // in Pages mode, only update if the current page's place type is the one that changed
            boolean markersVisible = true;
            if (viewMode == MODE_PAGES) {
                Place place = getCurrentPlace();
                if (place != null) {
                    PlaceType type = place.getPlaceType();
                    if (type == null || !type.getObjectId().equals(intent.getStringExtra("place-type-id-extra"))) {
                        markersVisible = false;
                    }
                } else {
                    markersVisible = false;
                }
            }

            if (markersVisible) {
                Log.d("BW", "Updating markers for Place Type Change event.");
                refreshMapMarkers();
            }
        }
    };

    /**
     * viewMode is assigned first because updateActivityActions, refreshViewMode and the branches
     * below all read it. Both directions slide the pager and buttons against the sidebar by the
     * root view's width over 150 ms; with a width of 1080 px the pager moves from 0 to -1080 while
     * the sidebar moves from 1080 to 0. Views leaving the screen are hidden only when their
     * animation ends.
     */
    private void setViewMode(int mode, boolean animate) {
        viewMode = mode;
        updateActivityActions();
        refreshViewMode();

        if (viewMode == MODE_LIST) {
            // initialize
            sidebar.scrollToTop();
            // The sidebar is scrolled to the top and made visible before it slides in from the
            // right edge.
            sidebar.setVisibility(View.VISIBLE);

            // animate
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                    ObjectAnimator.ofFloat(
                            swipePager,
                            "translationX",
                            0,
                            rootView.getWidth() * -1
                    ),
                    ObjectAnimator.ofFloat(
                            likeButtons,
                            "translationX",
                            0,
                            rootView.getWidth() * -1
                    ),
                    ObjectAnimator.ofFloat(
                            sidebar,
                            "translationX",
                            rootView.getWidth(),
                            0
                    )
            );
            animSet.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // finalize
                            likeButtons.setVisibility(View.GONE);
                            swipePager.setVisibility(View.GONE);
                        }
                    }
            );
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(150).start();

            // List markers are drawn straight away, while the slide is still running.
            refreshMapMarkers();
        } else if (viewMode == MODE_PAGES) {
            // initialize
            selectedLike = null;
            // selectedLike was cleared just above, so a later return to list mode shows all
            // markers rather than an old selection.
            likeButtons.setVisibility(View.VISIBLE);
            swipePager.setVisibility(View.VISIBLE);

            // animate
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                    ObjectAnimator.ofFloat(
                            swipePager,
                            "translationX",
                            rootView.getWidth() * -1,
                            0
                    ),
                    ObjectAnimator.ofFloat(
                            likeButtons,
                            "translationX",
                            rootView.getWidth() * -1,
                            0
                    ),
                    ObjectAnimator.ofFloat(
                            sidebar,
                            "translationX",
                            0,
                            rootView.getWidth()
                    )
            );
            animSet.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // finalize
                            sidebar.setVisibility(View.GONE);
                            // The next page is requested only once the pager is fully back on
                            // screen and the sidebar hidden.
                            refreshPagesState();
                        }
                    }
            );
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(150).start();
        }
    }

    /**
     * Applies the gesture rules for the mode and schedules the layout callback that resizes the
     * map; entering list mode also flies the camera to the user.
     */
    private void refreshViewMode() {
        configureMapUi(viewMode);
        setupLayoutCallback(viewMode);

        if (viewMode == MODE_LIST) {
            moveCameraToUser();
        }
    }

    /**
     * Animates over 400 ms to the current location at zoom 14.5, facing north and tilted 45
     * degrees, a wider view than the 16.5 used for a single page.
     */
    private void moveCameraToUser() {
        Location location = BoardwalkApplication.getInstance().getCurrentLocation();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(14.5f)
                        .bearing(0)
                        .tilt(45)
                        .build()
        );
        getMap().animateCamera(cameraUpdate, 400, null);
    }

    /**
     * Picks the marker set for the mode: in list mode the selected like's view if it is still
     * present, otherwise all likes; in pages mode the places near the current place, or those in
     * view when there is none.
     */
    private void refreshMapMarkers() {
        if (viewMode == MODE_LIST) {
            if (selectedLike != null && !selectedLike.isRemoved()) {
                showLikeMarkers(selectedLike);
            } else {
                showAllMarkers();
            }
        } else if (viewMode == MODE_PAGES) {
            showPlaceMarkers(getCurrentPlace());
        }
    }

    /**
     * Gestures are on only in list mode; the location button, zoom controls and compass stay
     * hidden in both modes.
     */
    private void configureMapUi(int mode) {
        boolean allowGestures = (mode == MODE_LIST);
        UiSettings settings = getMap().getUiSettings();
        settings.setAllGesturesEnabled(allowGestures);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
    }

    /**
     * Defers sizing until the views have been laid out, since sizes read before the first layout
     * pass are zero. The listener removes itself on its first call, so each call to this method
     * handles exactly one layout pass.
     */
    private void setupLayoutCallback(final int mode) {
        // adds a callback so that we can get the foreground width/height after it visible (!)
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = rootView.getViewTreeObserver();
                            obs.removeGlobalOnLayoutListener(this);

                            // The foreground is measured only on the first pass, while the -1
                            // values remain; later mode switches reuse those numbers.
                            if (foregroundHeight < 0) {
                                foregroundHeight = foregroundLayout.getHeight();
                                foregroundWidth = foregroundLayout.getWidth();
                                initialForegroundWidth = foregroundLayout.getWidth();
                            }

                            if (mode == MODE_LIST) {
                                // in list mode, the map layout has the foreground height
                                ViewGroup.LayoutParams sl = mapContainer.getLayoutParams();
                                // In list mode the map is as tall as the foreground, and the
                                // sidebar width becomes right padding so camera targets are
                                // centred in the part of the map the sidebar leaves visible.
                                sl.height = foregroundHeight;
                                mapContainer.setLayoutParams(sl);

                                // in list mode, set the padding (to accommodate the sidebar)
                                getMap().setPadding(
                                        0,
                                        0,
                                        (int) getResources().getDimension(R.dimen.sidebar_width),
                                        0
                                );
                            } else if (mode == MODE_PAGES) {
                                getMap().setPadding(0, 0, 0, 0);

                                // in Pages mode, size the like buttons to the space below the pager
                                // and extend the map layout below the swipe view
                                int pagerHeight = swipePager.getHeight();
                                ViewGroup.LayoutParams sl = mapContainer.getLayoutParams();
                                // The buttons take 90% of the strip left below the pager, capped
                                // at a fifth of the foreground width. Example: foreground 1000 px
                                // high and 720 px wide, pager 800 px high: strip 200, size 180,
                                // cap 144, so the buttons are 144 px. The map is then made 2 ×
                                // 1000 − 200 = 1800 px tall.
                                int buttonDiff = foregroundHeight - pagerHeight;
                                likeButtonSize = (int) (buttonDiff * 0.9f);
                                int maxButtonSize = foregroundWidth / 5;
                                if (likeButtonSize > maxButtonSize) {
                                    likeButtonSize = maxButtonSize;
                                }

                                likeButton.getLayoutParams().width = likeButtonSize;
                                likeButton.getLayoutParams().height = likeButtonSize;
                                nopeButton.getLayoutParams().width = likeButtonSize;
                                nopeButton.getLayoutParams().height = likeButtonSize;
                                likeButton.setVisibility(View.VISIBLE);
                                nopeButton.setVisibility(View.VISIBLE);

                                sl.height = foregroundHeight * 2 - buttonDiff;
                                mapContainer.setLayoutParams(sl);
                                // The first pass places the camera without animation because
                                // laidOut is still false; later passes animate.
                                selectPage(getCurrentPage(), laidOut, false);
                                laidOut = true;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens the separate likes list screen with a slide in from the right.
     */
    private void openLikesList() {
        Intent intent = new Intent(getActivity(), LikesListActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private LikesManager getLikesManager() {
        return BoardwalkApplication.getInstance().getLikesManager();
    }

    /**
     * Removes every marker from the map; each caller clears markerToLike right after so no removed
     * marker stays as a key.
     */
    private void clearMapMarkers() {
        GoogleMap map = getMap();
        map.clear();
    }

    /**
     * Stores the page as current and moves the camera to its place, or to the user's location when
     * the page is null or has no place. Passing tilt as false also resets tiltEnabled, so the next
     * map tap starts from the flat view.
     */
    private void selectPage(Page page, boolean animate, boolean tilt) {
        if (!tilt) {
            tiltEnabled = false;
        }

        currentPage = page;
        Place place = (page != null ? page.getPlace() : null);
        if (place != null) {
            moveCameraTo(place, animate, tilt);
        } else {
            moveCameraTo(null, animate, tilt);
        }
    }

    private Page getCurrentPage() {
        return currentPage;
    }

    /**
     * Null when there is no current page or the page has no place.
     */
    private Place getCurrentPlace() {
        Page page = getCurrentPage();
        return page != null ? page.getPlace() : null;
    }

    /**
     * Does nothing until the map fragment exists. Zoom and tilt follow the tilt flag: zoom 18 and
     * 55 degrees when tilted, 16.5 and 0 otherwise, both facing north. With animate the move takes
     * 400 ms, and the callback does nothing on finish or cancel.
     */
    private void moveCameraTo(final Place place, boolean animate, boolean tilt) {
        if (mapFragment != null) {
            // initialize
            LatLng latLng;

            // get latLng
            if (place == null) {
                // go to user location
                Location location = BoardwalkApplication.getInstance().getCurrentLocation();
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                // go to place
                latLng = new LatLng(place.getLocation().getLatitude(), place.getLocation().getLongitude());
            }

            // create camera update
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(latLng)
                            .zoom((tilt ? 18f : 16.5f))
                            .bearing(0)
                            .tilt((tilt ? 55f : 0))
                            .build()
            );

            // move camera (with animation if desired)
            if (animate) {
                getMap().animateCamera(cameraUpdate, 400, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                getMap().moveCamera(cameraUpdate);
            }

            // Markers are redrawn for the same place whether the camera moved at once or is still
            // animating.
            showPlaceMarkers(place);
        }
    }

    /**
     * Runs its work through runOnUiThread, where map calls belong. Draws one marker per liked
     * place, keyed to the first like of each group. The place of the given like gets a badge icon
     * with its info window open, and the camera zooms to 14.5 on it; every other place gets a
     * flat, centre-anchored map icon. The sidebar selection is synced at the end.
     */
    public void showLikeMarkers(final Like like) {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        clearMapMarkers();
                        markerToLike.clear();

                        // add a marker for each liked place
                        for (List<Like> likes : getLikesManager().getLikesByPlace().values()) {

                            // grab one like of each group
                            Like l = likes.iterator().next();

                            // show the appropriate map marker
                            Place place = l.getPage().getPlace();
                            ParseGeoPoint parseGeoPoint = place.getLocation();
                            LatLng latLng = new LatLng(parseGeoPoint.getLatitude(), parseGeoPoint.getLongitude());

                            Marker marker;
                            // Places are compared by identity, so the badge appears only when the
                            // selected like and the group's like share the same place instance.
                            if (like.getPage().getPlace() == place) {
                                // selected marker
                                Bitmap bitmap = BoardwalkApplication.getInstance().getPlaceTypeIcons().getBadgeIcon(place.getPlaceType());
                                markerToLike.put(
                                        marker = getMap().addMarker(
                                                new MarkerOptions()
                                                        .position(latLng)
                                                        .title(place.getName())
                                                        .icon(
                                                                BitmapDescriptorFactory.fromBitmap(bitmap)
                                                        )
                                        ),
                                        l
                                );

                                marker.showInfoWindow();

                                getMap().animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14.5f)
                                );
                            } else {

                                // other markers
                                Bitmap bitmap = BoardwalkApplication.getInstance().getPlaceTypeIcons().getMapIcon(
                                        place.getPlaceType());
                                markerToLike.put(
                                        marker = getMap().addMarker(
                                                new MarkerOptions()
                                                        .anchor(0.5f, 0.5f)
                                                        .flat(true)
                                                        .position(latLng)
                                                        .title(place.getName())
                                                        .icon(
                                                                BitmapDescriptorFactory.fromBitmap(bitmap)
                                                        )
                                        ),
                                        l
                                );
                            }
                        }
                        sidebar.selectLike(like);
                    }
                }
        );
    }

    /**
     * Draws one list-style icon per liked place, keyed to the first like of its group; a place
     * whose type gives no icon bitmap is left off the map and so cannot be tapped.
     */
    private void showAllMarkers() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        clearMapMarkers();
                        markerToLike.clear();

                        for (List<Like> likes : getLikesManager().getLikesByPlace().values()) {

                            // grab one like of each group
                            Like l = likes.iterator().next();

                            // show the appropriate map marker
                            Place place = l.getPage().getPlace();
                            ParseGeoPoint parseGeoPoint = place.getLocation();
                            LatLng latLng = new LatLng(parseGeoPoint.getLatitude(), parseGeoPoint.getLongitude());
                            Bitmap bitmap = BoardwalkApplication.getInstance().getPlaceTypeIcons().getListIcon(place.getPlaceType());
                            if (bitmap != null) {
                                markerToLike.put(
                                        getMap().addMarker(
                                                new MarkerOptions()
                                                        .position(latLng)
                                                        .title(place.getName())
                                                        .icon(
                                                                BitmapDescriptorFactory.fromBitmap(bitmap)
                                                        )
                                        ),
                                        l
                                );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Pages-mode markers: liked places within 0.3 km of the focus place, or inside the visible map
     * area when there is no focus, drawn as flat map icons. Example: a liked place 250 m away is
     * shown, one 400 m away is not. The focus place then gets a separate badge marker with its
     * info window open, stored as selectedPlaceMarker, while the plain marker at the same place,
     * if it was drawn, becomes focusedMarker.
     */
    private void showPlaceMarkers(final Place focusPlace) {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        clearMapMarkers();
                        markerToLike.clear();

                        ParseGeoPoint focusGeoPoint = (focusPlace != null ? focusPlace.getLocation() : null);
                        GoogleMap map = getMap();
                        // The bounds are read once, before the loop, from the camera as it stands
                        // when this runnable runs.
                        LatLngBounds latLngBounds = map
                                .getProjection()
                                .getVisibleRegion()
                                .latLngBounds;
                        for (List<Like> likes : getLikesManager().getLikesByPlace().values()) {

                            // grab one like of each group
                            Like l = likes.iterator().next();

                            // show the appropriate map marker
                            Place place = l.getPage().getPlace();
                            ParseGeoPoint parseGeoPoint = place.getLocation();
                            LatLng latLng = new LatLng(parseGeoPoint.getLatitude(), parseGeoPoint.getLongitude());

                            boolean isNearby;
                            if (focusPlace == null) {
                                // show markers inside current visible map area
                                isNearby = latLngBounds.contains(latLng);
                            } else {
                                // show markers according to distance
                                isNearby = focusGeoPoint.distanceInKilometersTo(parseGeoPoint) < 0.3;
                            }

                            if (isNearby) {
                                PlaceType type = place.getPlaceType();
                                Bitmap bitmap = getPlaceTypeIcons().getMapIcon(type);
                                if (bitmap != null) {
                                    Marker marker = getMap().addMarker(
                                            new MarkerOptions()
                                                    .anchor(0.5f, 0.5f)
                                                    .flat(true)
                                                    .position(latLng)
                                                    .title(place.getName())
                                                    .icon(
                                                            BitmapDescriptorFactory.fromBitmap(bitmap)
                                                    )
                                    );
                                    markerToLike.put(
                                            marker,
                                            l
                                    );

                                    // An identity match with the focus place marks the plain
                                    // marker under the badge, which updateSelectedMarker later
                                    // removes.
                                    if (place == focusPlace) {
                                        focusedMarker = marker;
                                    }
                                }
                            }
                        }

                        // add the selected marker for the focused place
                        if (focusPlace != null) {
                            LatLng latLng = new LatLng(focusPlace.getLocation().getLatitude(), focusPlace.getLocation().getLongitude());
                            // The badge is not put in markerToLike, so the marker and info-window
                            // handlers find no like for it.
                            Bitmap bitmap = getPlaceTypeIcons().getBadgeIcon(focusPlace.getPlaceType());
                            Marker marker = getMap().addMarker(
                                    new MarkerOptions()
                                            .position(latLng)
                                            .icon(
                                                    BitmapDescriptorFactory.fromBitmap(bitmap)
                                            )
                            );
                            marker.showInfoWindow();

                            selectedPlaceMarker = marker;
                        }
                    }
                }
        );
    }

    /**
     * Compares the like count with the last known value and stores the new one. Example: last 3,
     * now 4, so it changed; in list mode the markers and action bar are refreshed, and in either
     * mode the list adapter redraws. With updateListItems false and an unchanged count nothing
     * happens.
     */
    private void refreshLikesList(boolean updateListItems) {
        // first check whether the like count is different, and update the map accordingly
        int likeCount = getLikesManager().likeCount();
        boolean likeCountChanged = likeCount != lastLikeCount;
        lastLikeCount = likeCount;

        if (viewMode == MODE_LIST && likeCountChanged) {
            refreshMapMarkers();
            updateActivityActions();
        }

        if (updateListItems || likeCountChanged) {
            sidebar.getLikesListAdapter().notifyDataSetChanged();
            sidebar.selectLike(selectedLike);
            sidebar.requestLayout();
        }
    }

    /**
     * Supplies the whole info window for each marker: an empty ImageView in pages mode, and in
     * list mode an inflated card showing the place name on the place's colour, filled in only when
     * the marker has a like with a place.
     */
    private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        public MarkerInfoAdapter() {
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            // inflate the popup view

            Context context = getActivity();
            View view;

            if (viewMode == MainFragment.MODE_PAGES) {
                view = new ImageView(getActivity());
            } else {
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infowindow_page, null);
                final Like like = markerToLike.get(marker);
                if (like != null) {
                    final Place place = like.getPage().getPlace();
                    if (place != null) {
                        // set place properties
                        ((TextView) view.findViewById(R.id.title_text_view)).setText(place.getName());
                        View colorView = view.findViewById(R.id.infowindow_background);
                        colorView.setBackgroundColor(place.getColor());
                    }
                }
            }

            return view;
        }

        /**
         * Consulted only when getInfoWindow returns null, which neither of its branches does.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    private PageManager getPageManager() {
        return BoardwalkApplication.getInstance().getPageManager();
    }

    private PlaceTypeIcons getPlaceTypeIcons() {
        return BoardwalkApplication.getInstance().getPlaceTypeIcons();
    }

    /**
     * Anchors the snackbar to the foreground layout and sets the text after creation; a null
     * callback means nothing runs on dismissal.
     */
    private void showSnackbar(String message, int duration, Snackbar.Callback callback) {
        Snackbar snackbar = Snackbar.make(
                foregroundLayout,
                null,
                duration
        );
        snackbar.setText(message);
        snackbar.setCallback(callback);
        snackbar.show();
    }

    /**
     * Synchronized with refreshPagesState. It acts only in pages mode, while no undo snackbar is
     * showing and the pager is idle; undoHintShowing stays true until that snackbar is dismissed,
     * so repeated shakes meanwhile are ignored. The result of insertNewPage chooses between the
     * two messages.
     */
    @Override
    public synchronized void hearShake() {
        if (viewMode == MODE_PAGES && !undoHintShowing) {
            if (swipePager.isIdle()) {
                undoHintShowing = true;
                boolean success = swipePager.insertNewPage();
                Snackbar.Callback callback = new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        undoHintShowing = false;
                    }
                };

                if (success) {
                    showSnackbar(getString(R.string.showing_previous_swipe), Snackbar.LENGTH_SHORT, callback);
                } else {
                    showSnackbar(getString(R.string.no_swipes_to_undo), Snackbar.LENGTH_SHORT, callback);
                }
            }
        }
    }

    /**
     * Shows a one-time dialog after a right swipe. The flag is written only when OK is pressed, so
     * a dialog closed any other way appears again on the next right swipe; commit writes the
     * preference synchronously.
     */
    public void showSwipeRightHint() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("default", Context.MODE_PRIVATE);
        boolean hintShown = prefs.getBoolean("swipeRightHintWasShown", false);
        if (!hintShown) {
            // the 'swipe right' hint was not yet shown, show it now
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.swipe_right_dialog_text)
                    .setTitle(R.string.swipe_right_dialog_title);
            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // remember that the hint was shown
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("swipeRightHintWasShown", true);
                            editor.commit();
                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same pattern for left swipes, with its own flag; the message follows the same configuration
     * flag that decides in onPageTransition whether a left swipe removes a like.
     */
    public void showSwipeLeftHint() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("default", Context.MODE_PRIVATE);
        boolean hintShown = prefs.getBoolean("swipeLeftHintWasShown", false);
        if (!hintShown) {
            // the 'swipe left' hint was not yet shown, show it now
            String message;
            // set different message depending on whether left swipes remove likes
            if (BoardwalkApplication.getInstance().getConfig().isDisableSwipeLeftDelete()) {
                // doesn't remove
                message = getActivity().getString(R.string.swipe_left_skips);
            } else {
                // removes
                message = getActivity().getString(R.string.swipe_left_skips_and_removes);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setTitle(R.string.swipe_left_dialog_title);
            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // remember that the hint was shown
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("swipeLeftHintWasShown", true);
                            editor.commit();
                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
