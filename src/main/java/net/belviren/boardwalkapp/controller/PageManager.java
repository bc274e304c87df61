/*
 * Holds the page deck. Pages are first read from the Parse local datastore, then replaced by the
 * result of the getPages cloud function, which is sent the current location when one is known.
 * Each load goes through setPages, which drops invalid pages, buckets pages by type, sorts them
 * and broadcasts "pages-changed-intent". The constructor also listens for significant location
 * changes and refetches on each one. Swipe counts are kept per page id in shared preferences and
 * feed both sorting and eligibility, and a single current page, loaded by id through getPage, is
 * held in static fields.
 */
package net.belviren.boardwalkapp.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.Place;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PageManager {

    /**
     * Set once a network fetch succeeds, after which any datastore result is ignored.
     */
    private boolean loaded;
    private long lastFetchTime;
    /**
     * Guards against overlapping getPages calls; cleared on both success and failure.
     */
    private boolean fetching;

    /**
     * Lazily loaded by getSwipeMap and null until first used.
     */
    private HashMap<String, Number> swipeCounts;
    /**
     * Filled only from network fetches, so containsPage is false for pages known only from the
     * datastore.
     */
    HashMap<String, Page> pagesById = new HashMap<>();
    List<Page> allPages = new LinkedList<>(), places = new LinkedList<>(), locationInstructions = new LinkedList<>(), swipeInstructions = new LinkedList<>(), updateAppInstructions = new LinkedList<>();

    Context context;
    /**
     * These fields are static, so the current page, tag and id are shared by every PageManager
     * instance and are set by the static loadPage.
     */
    private static Page currentPage;
    private static String currentPageTag;
    private static String currentPageId;

    public PageManager(Context context) {
        this.context = context;
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance()
                .getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean locationChanged = intent.getBooleanExtra("significant-location-change-intent-extra", false);
                if (locationChanged) {
                    Log.d("BW", "Fetching because of SIGNIFICANT LOCATION CHANGE...");
                    fetchPages();
                }
            }
        }, new IntentFilter("current-location-updated-intent"));
        loadDatastorePages();
    }

    /**
     * The id and tag are stored at once, but currentPage changes only when the getPage call
     * succeeds, after which "page-inserted-intent" is broadcast. On error the previous page stays.
     */
    public static void loadPage(String pageId, String tag) {
        currentPageTag = tag;
        currentPageId = pageId;
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectId", currentPageId);
        ParseCloud.callFunctionInBackground("getPage", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                onPageLoaded((Page) o, e);
            }

            public void onPageLoaded(Page page, ParseException e) {
                if (e == null) {
                    currentPage = page;
                    Log.d("BW", "Broadcasting Page Inserted");
                    Intent intent = new Intent("page-inserted-intent");
                    LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                } else {
                    Log.d("BOARDWALK", "Error: " + e.getMessage());
                }
            }
        });
    }

    public synchronized List<Page> getPages() {
        return allPages;
    }

    /**
     * A never-fetched state (zero) counts as stale; otherwise the data is stale once the
     * configured page stale minutes have passed since the last successful fetch.
     */
    public boolean isFetchStale() {
        boolean stale = true;
        if (lastFetchTime != 0) {
            long interval = 60L * 1000L * BoardwalkApplication.getInstance().getConfig().getPagesStaleMinutes();
            Date now = new Date();
            long elapsed = now.getTime() - lastFetchTime;
            if (interval > elapsed) {
                stale = false;
            }
        }
        return stale;
    }

    /**
     * Magnetism counts only until the page has been swiped more than its magnetismRepeat times.
     * Example: with a repeat of 2, three swipes give 0 and two swipes keep the magnetism.
     */
    public double getScore(Page page) {
        return (getSwipeCount(page) > page.getMagnetismRepeat()) ? 0 : page.getMagnetism();
    }

    /**
     * Sorts allPages in place. With the sort-seen-and-liked-last setting, unliked pages come
     * before liked ones, then unswiped before swiped. Pages without a place come before pages with
     * one. Two placeless pages are ordered by magnetism, highest first. Two placed pages are
     * ordered by distance scaled by (1 - score), smallest first. Example: 1000 m with score 0.5
     * weighs 500 and sorts before 600 m with score 0.
     */
    public void sortPages() {
        final LikesManager likesManager = BoardwalkApplication.getInstance().getLikesManager();
        final Location location = LocationTracker.getInstance().getCurrentLocation();
        final boolean sortSeenAndLikedLast = BoardwalkApplication.getInstance().getConfig().isSortSeenAndLikedLast();
        Collections.sort(allPages, new Comparator<Page>() {
            @Override
            public int compare(Page page1, Page page2) {
                // Starts at -1, which is also what a placeless first page against a placed second
                // page returns.
                int result = -1;
                if (sortSeenAndLikedLast) {
                    boolean liked1 = likesManager.isLiked(page1);
                    boolean liked2 = likesManager.isLiked(page2);
                    if (!liked1 && liked2) {
                        return result;
                    } else if (liked1 && !liked2) {
                        return 1;
                    }
                    boolean swiped1 = isSwiped(page1);
                    boolean swiped2 = isSwiped(page2);
                    if (!swiped1 && swiped2) {
                        return result;
                    } else if (swiped1 && !swiped2) {
                        return 1;
                    }
                }
                Place place1 = page1.getPlace();
                Place place2 = page2.getPlace();
                if (place1 == null && place2 == null) {
                    double m1 = page1.getMagnetism();
                    double m2 = page2.getMagnetism();
                    if (m1 < m2) {
                        result = 1;
                    } else if (m1 > m2) {
                        result = -1;
                    } else {
                        result = 0;
                    }
                } else if (place1 != null) {
                    if (place2 == null) {
                        result = 1;
                    } else {
                        float distance1 = place1.distanceFrom(location);
                        float distance2 = place2.distanceFrom(location);
                        double score1 = getScore(page1);
                        double score2 = getScore(page2);
                        double weighted1 = distance1 * (1d - score1);
                        double weighted2 = distance2 * (1d - score2);
                        if (weighted1 < weighted2) {
                            result = -1;
                        } else if (weighted1 > weighted2) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Reads up to 1000 pages with place, place type and corner badges included.
     */
    public void loadDatastorePages() {
        // Attempt to load pages before network fetch finishes, but don't replace fetched pages.
        ParseQuery<Page> pagesQuery = ParseQuery.getQuery("Page");
        pagesQuery.fromLocalDatastore();
        pagesQuery.setLimit(1000);
        pagesQuery.include("place");
        pagesQuery.include("place.placeType");
        pagesQuery.include("pageBadgeNW");
        pagesQuery.include("pageBadgeNE");
        pagesQuery.include("pageBadgeSW");
        pagesQuery.include("pageBadgeSE");
        pagesQuery.findInBackground(new FindCallback<Page>() {
            @Override
            public void done(List<Page> pages, ParseException e) {
                if (e == null) {
                    synchronized (PageManager.this) {
                        if (!loaded) {
                            Log.d("BW", "Loading " + pages.size() + " datastore pages");
                            setPages(pages, true);
                        } else {
                            Log.d("BW", "Ignoring " + pages.size() + " datastore pages");
                        }
                    }
                }
            }
        });
    }

    public void refreshIfStale() {
        if (isFetchStale()) fetchPages();
    }

    /**
     * Skips the call while one is in flight. On success it starts unpinning the old "pages" pins,
     * pins the new pages when that finishes, and meanwhile applies them through setPages. Errors
     * are only logged.
     */
    public synchronized void fetchPages() {
        if (!fetching) {
            fetching = true;
            HashMap<String, Object> params = new HashMap<>();
            Location location = LocationTracker.getInstance().getCurrentLocation();
            if (location != null) {
                ParseGeoPoint geopoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                params.put("geopoint", geopoint);
            }
            ParseCloud.callFunctionInBackground("getPages", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    onPagesFetched((List<Page>) o, e);
                }

                public void onPagesFetched(List<Page> pages, ParseException e) {
                    if (e == null) {
                        synchronized (this) {
                            loaded = true;
                            Log.d("BW", "Fetched " + pages.size() + " pages");
                            lastFetchTime = (new Date()).getTime();
                            ParseObject.unpinAllInBackground("pages", new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    ParseObject.pinAllInBackground("pages", pages);
                                }
                            });
                            setPages(pages, false);
                            fetching = false;
                        }
                    } else {
                        Log.d("BW", "Error: " + e.getMessage());
                        fetching = false;
                    }
                }
            });
        }
    }

    /**
     * Rebuilds every list, so readers holding the old lists keep their old contents. Datastore
     * loads leave pagesById untouched, while network loads replace it. Invalid pages are skipped
     * entirely. Valid pages of any type go into allPages, and the four known types also go into
     * their own list.
     */
    private synchronized void setPages(List<Page> pages, boolean datastore) {
        if (!datastore) {
            pagesById = new HashMap<>();
        }
        allPages = new LinkedList<>();
        places = new LinkedList<>();
        locationInstructions = new LinkedList<>();
        swipeInstructions = new LinkedList<>();
        updateAppInstructions = new LinkedList<>();
        for (Page page : pages) {
            if (!page.isValid()) {
                Log.e("BOARDWALK", "Invalid page data: " + page.getObjectId());
                continue;
            }
            if (page.getType().equals("place")) {
                places.add(page);
            } else if (page.getType().equals("instructLocationServices")) {
                locationInstructions.add(page);
            } else if (page.getType().equals("instructSwipe")) {
                swipeInstructions.add(page);
            } else if (page.getType().equals("instructUpdateApp")) {
                updateAppInstructions.add(page);
            }
            allPages.add(page);
            if (!datastore) pagesById.put(page.getObjectId(), page);
        }
        sortPages();
        broadcastPagesChanged(false);
    }

    /**
     * Sends "pages-changed-intent" on the app's local broadcast manager with the change-top extra
     * set to true.
     */
    public void broadcastPagesChanged(boolean currentChanged) {
        Intent intent = new Intent("pages-changed-intent");
        intent.putExtra("change-top-extra-key", true);
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Place pages pass when magnetism exceeds the minimum or the place is closer than the filter
     * distance, and no app update is required. While there are more place pages than shown pages,
     * already shown ones are excluded; otherwise repeats are allowed. Location-services
     * instructions never pass, and update-app instructions pass only when an update is required.
     * Swipe instructions pass only if no update is required, the page was never swiped and it is
     * not shown. Any other type fails.
     */
    public boolean isEligible(Page page, Set<Page> shown) {
        boolean updateRequired = BoardwalkApplication.getInstance().isUpdateRequired();
        if (page.getType().equals("place")) {
            ConfigManager config = BoardwalkApplication.getInstance().getConfig();
            double pageFilterMin = config.getPageFilterMagnetismMin();
            double pageFilterMax = config.getPageFilterDistance();
            Location location = LocationTracker.getInstance().getCurrentLocation();
            boolean good = page.getMagnetism() > pageFilterMin || page.getPlace().distanceFrom(location) < pageFilterMax;
            if (good && !updateRequired) {
                if (places.size() > shown.size()) {
                    return !shown.contains(page);
                }
                return true;
            }
        } else {
            if (page.isInstructLocationServices()) {
                return false;
            } else if (page.isInstructUpdateApp()) {
                return updateRequired;
            } else if (page.isInstructSwipe()) {
                if (!updateRequired && !isSwiped(page)) {
                    return !shown.contains(page);
                }
            } else return false;
        }
        return false;
    }

    /**
     * The first swipe instruction in load order, or null when none was loaded.
     */
    public Page getSwipeInstruction() {
        return swipeInstructions.isEmpty() ? null : swipeInstructions.get(0);
    }

    /**
     * Increments the in-memory count, then writes the whole map as one JSON string under "Map" in
     * the PageSwipeMap preferences with a synchronous commit.
     */
    public void recordSwipe(Page page) {
        Long newCount = (long) (getSwipeCount(page) + 1);
        getSwipeMap().put(page.getObjectId(), newCount);
        // Persist on-disk
        SharedPreferences prefs = context.getSharedPreferences("PageSwipeMap", Context.MODE_PRIVATE);
        if (prefs != null) {
            JSONObject json = new JSONObject(getSwipeMap());
            String jsonString = json.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Map", jsonString);
            editor.commit();
        }
    }

    public int getSwipeCount(Page page) {
        Number count = getSwipeMap().get(page.getObjectId());
        return (count == null) ? 0 : count.intValue();
    }

    /**
     * True after at least one recorded swipe, since stored counts start at 1.
     */
    private boolean isSwiped(Page page) {
        return getSwipeMap().containsKey(page.getObjectId());
    }

    /**
     * Loads the JSON map from preferences once, using an empty object when nothing is stored. A
     * parse or cast failure is printed and keeps whatever entries were read before it.
     */
    private HashMap<String, Number> getSwipeMap() {
        if (swipeCounts == null) {
            swipeCounts = new HashMap<>();
            SharedPreferences prefs = context.getSharedPreferences("PageSwipeMap", Context.MODE_PRIVATE);
            if (prefs != null) {
                try {
                    JSONObject json = new JSONObject(prefs.getString("Map", (new JSONObject()).toString()));
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Number value = (Number) json.get(key);
                        swipeCounts.put(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return swipeCounts;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public String getCurrentPageTag() {
        return currentPageTag;
    }

    /**
     * Clears the static fields, so this affects every instance.
     */
    public void clearCurrentPage() {
        synchronized (this) {
            currentPage = null;
            currentPageTag = null;
            currentPageId = null;
        }
    }

    /**
     * A null page gives false.
     */
    public boolean containsPage(Page page) {
        if (page != null) {
            return pagesById.get(page.getObjectId()) != null;
        }
        return false;
    }
}
