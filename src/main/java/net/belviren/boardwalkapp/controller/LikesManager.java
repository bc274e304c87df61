/*
 * Keeps the current user's likes in memory as a map from page object id to Like, and keeps that
 * map in step with Parse. The constructor starts a local-datastore load so that likes show before
 * the network answers. fetchLikes then calls the cloud function getLikes, replaces the map and
 * re-pins the result under the "likes" label. addLike, removeLike and removeLikes change the map
 * first, then save and pin or unpin in the background. Every change to the map ends with a local
 * "likes-changed-intent" broadcast, so views can re-read getLikesByPlace or getSortedLikes.
 */
package net.belviren.boardwalkapp.controller;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.collect.Lists;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.ui.DistanceFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LikesManager {

    /**
     * Likes keyed by place; nothing in this class reads or writes this map, and the live store is
     * likesByPageId.
     */
    private HashMap<Place, List<Page>> likesByPlaceId = new HashMap<>();

    // data synchronization with parse
    private boolean fetched;
    /**
     * Epoch milliseconds of the last successful fetch; zero means there has been none yet.
     */
    private long lastFetchTime;
    private Set<Object> pendingObjects = new HashSet<Object>();

    /**
     * Most recent like made by addLike; cleared when that like is removed or when the map is
     * replaced.
     */
    private Like lastLike;
    /**
     * Keyed by the liked page's object id, so each page holds at most one Like.
     */
    private HashMap<String, Like> likesByPageId = new HashMap<>();
    private Context context;

    public LikesManager(Context context) {
        this.context = context;
        loadLikesFromDatastore();
    }

    /**
     * Builds a fresh map from place object id to the likes on pages at that place, leaving out
     * likes whose page has no place. Example: likes on pages at places P, P and Q give {P: [a, b],
     * Q: [c]}.
     */
    public synchronized HashMap<String, List<Like>> getLikesByPlace() {
        HashMap<String, List<Like>> likesForPlaces = new HashMap<>();
        for (Like like : likesByPageId.values()) {
            Place place = like.getPage().getPlace();
            if (place != null) {
                String id = place.getObjectId();
                List<Like> likes = likesForPlaces.get(id);
                if (likes == null) {
                    likes = new LinkedList<>();
                    likesForPlaces.put(id, likes);
                }
                likes.add(like);
            }
        }
        return likesForPlaces;
    }

    public void refreshIfStale() {
        if (isStale()) fetchLikes();
    }

    /**
     * On error the callback only logs, so the current likes stay as they are.
     */
    public void fetchLikes() {
        ParseCloud.callFunctionInBackground("getLikes", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                onLikesFetched((List<Like>) o, e);
            }
            public void onLikesFetched(List<Like> likes, ParseException e) {
                if (e == null) {
                    synchronized (this) {
                        fetched = true;
                        Log.d("BOARDWALK", "Retrieved " + likes.size() + " likes");
                        lastFetchTime = (new Date()).getTime();
                        // The pin waits for the unpin, so the fetched likes stay under the "likes"
                        // label.
                        ParseObject.unpinAllInBackground("likes", new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseObject.pinAllInBackground("likes", likes);
                            }
                        });
                        replaceLikes(likes);
                    }
                } else {
                    Log.d("BOARDWALK", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Stale when nothing has been fetched or the configured stale minutes have passed. Example: 15
     * minutes gives 900000 ms, so a fetch made 600000 ms ago is still fresh.
     */
    public boolean isStale() {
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
     * Reads up to 1000 likes not flagged removed, with page, place, place type and the four corner
     * badges included.
     */
    public synchronized void loadLikesFromDatastore() {
        // Attempt to load likes before network fetch finishes, but don't replace fetched likes.
        ParseQuery<Like> likesQuery = ParseQuery.getQuery("Like");
        likesQuery.fromLocalDatastore();
        likesQuery.setLimit(1000);
        likesQuery.whereNotEqualTo("removed", true);
        likesQuery.include("page");
        likesQuery.include("page.place");
        likesQuery.include("page.place.placeType");
        likesQuery.include("page.pageBadgeNW");
        likesQuery.include("page.pageBadgeNE");
        likesQuery.include("page.pageBadgeSW");
        likesQuery.include("page.pageBadgeSE");
        likesQuery.findInBackground(new FindCallback<Like>() {
            @Override
            public void done(List<Like> likes, ParseException e) {
                if (e == null) {
                    synchronized (LikesManager.this) {
                        if (!fetched) {
                            replaceLikes(likes);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the map and lastLike, reloads through putLikeInMap, then broadcasts once.
     */
    private synchronized void replaceLikes(List<Like> likes) {
        lastLike = null;
        likesByPageId.clear();
        for (Like like : likes) putLikeInMap(like);
        broadcastLikesChanged();
    }

    private void broadcastLikesChanged() {
        Log.d("BW", "Broadcasting Likes Changed");
        Intent intent = new Intent("likes-changed-intent");
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public boolean hasLikes() {
        return !likesByPageId.isEmpty();
    }

    public int likeCount() {
        return likesByPageId.size();
    }

    /**
     * Matches the Like's own object id, not the page id, by a linear scan and returns null when
     * none matches. objectId must be non-null because equals is called on it.
     */
    public Like findLikeByObjectId(String objectId) {
        for (Like like : likesByPageId.values()) {
            if (objectId.equals(like.getObjectId())) return like;
        }
        return null;
    }

    /**
     * Sorts a copy nearest first by the distance from each like's place to the current location,
     * which is read once before sorting; the map itself is not reordered.
     */
    public synchronized Collection<Like> getSortedLikes() {
        List<Like> list = new ArrayList<Like>(likesByPageId.values());
        final Location location = LocationTracker.getInstance().getCurrentLocation();
        Collections.sort(list, new Comparator<Like>() {
            @Override
            public int compare(Like like0, Like like1) {
                Place place0 = like0.getPage().getPlace();
                Place place1 = like1.getPage().getPlace();
                int result = 0;
                float distance0 = DistanceFormatter.distanceMeters(place0, location);
                float distance1 = DistanceFormatter.distanceMeters(place1, location);
                if (distance0 > distance1) {
                    result = 1;
                } else if (distance0 < distance1) {
                    result = -1;
                }
                return result;
            }
        });
        return list;
    }

    /**
     * Likes without a page are skipped; a second like for the same page replaces the first.
     */
    private synchronized void putLikeInMap(Like like) {
        if (like.getPage() != null) {
            likesByPageId.put(like.getPage().getObjectId(), like);
        }
    }

    /**
     * Does nothing when the page is already liked. The like enters the map before its save starts,
     * so isLiked and the broadcast reflect it at once.
     */
    public void addLike(Page page) {
        if (!isLiked(page)) {
            Like like = new Like();
            like.setPage(page);
            like.setUser(ParseUser.getCurrentUser());
            like.setTesting(false);
            likesByPageId.put(page.getObjectId(), like);
            saveLike(like);
            lastLike = like;
            broadcastLikesChanged();
        }
    }

    /**
     * A successful background save is followed by saveEventually; a failure is only logged.
     * Pinning runs alongside the save: removed likes are unpinned from "likes" and others are
     * pinned, which keeps the datastore query in line with the map.
     */
    private void saveLike(final Like like) {
        like.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("BOARDWALK", e.getMessage());
                } else {
                    like.saveEventually();
                }
            }
        });
        if (like.isRemoved()) {
            like.unpinInBackground("likes");
        } else {
            like.pinInBackground("likes");
        }
    }

    public boolean isLiked(Page page) {
        return likesByPageId.containsKey(page.getObjectId());
    }

    /**
     * The like is flagged removed and saved rather than deleted, so the datastore query that skips
     * removed likes stops returning it. Does nothing if the page has no like.
     */
    public synchronized void removeLike(Page page) {
        Like like = likesByPageId.get(page.getObjectId());
        if (like != null) {
            likesByPageId.remove(page.getObjectId());
            like.setRemoved(true);
            if (lastLike == like) lastLike = null;
            saveLike(like);
            broadcastLikesChanged();
        }
    }

    /**
     * Lists.partition splits the list into chunks of 20, so 45 likes give chunks of 20, 20 and 5,
     * each unpinned and saved with one saveAllInBackground call. Each chunk's likes are flagged
     * removed and dropped from the map first, and a single broadcast follows all chunks.
     */
    public synchronized void removeLikes(final List<Like> likes) {
        List<List<Like>> chunks = Lists.partition(likes, 20);
        for (List<Like> chunk : chunks) {
            for (final Like like : chunk) {
                Page page = like.getPage();
                // A like with no page cannot be found by page id, so only its removed flag is set.
                if (like.getPage() != null) {
                    likesByPageId.remove(page.getObjectId());
                }
                like.setRemoved(true);
                if (lastLike == like) lastLike = null;
            }
            ParseObject.unpinAllInBackground("likes", chunk);
            ParseObject.saveAllInBackground(chunk, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.d("BW", "Error saving likes");
                        Log.e("BOARDWALK", e.getMessage());
                    } else {
                        for (final Like like : likes)
                            like.saveEventually();

                    }
                }
            });
        }
        broadcastLikesChanged();
    }
}
