/*
 * Sets up the app process. On creation it stores itself as a static singleton, starts crash
 * reporting, runs app initialization and configures Parse with its model subclasses, local
 * datastore, automatic users and a push channel. Managers for config, pages, likes and place-type
 * icons are built on first access and shared through the singleton. A local config-changed
 * broadcast triggers checkVersion. That method compares the installed version name with the
 * configured minimum. When the update-required flag flips, it asks the page manager to rebroadcast
 * pages.
 */
package net.belviren.boardwalkapp.controller;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fabric.sdk.android.Fabric;

import net.belviren.boardwalkapp.model.Like;
import net.belviren.boardwalkapp.model.PKPass;
import net.belviren.boardwalkapp.model.Page;
import net.belviren.boardwalkapp.model.PageBadge;
import net.belviren.boardwalkapp.model.Place;
import net.belviren.boardwalkapp.model.PlaceType;
import net.belviren.boardwalkapp.util.AppInitializer;
import net.belviren.boardwalkapp.util.Version;

public class BoardwalkApplication extends Application {
    /**
     * Set once in onCreate; getInstance asserts it is set, so callers must run after the
     * application has been created.
     */
    private static BoardwalkApplication instance;
    private ConfigManager config;
    private PageManager pageManager;
    private LikesManager likesManager;
    private PlaceTypeIcons placeTypeIcons;
    /**
     * True when the installed version compares below the configured minimum; only checkVersion
     * changes it.
     */
    private boolean updateRequired;

    public static BoardwalkApplication getInstance() {
        assert(instance != null);
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        assert(instance == null);
        instance = this;

        Fabric.with(this, new Crashlytics());

        AppInitializer.initialize(this);
        initParse();

        // Re-check the app version whenever the config changes
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BoardwalkApplication.this.checkVersion();
            }
        }, new IntentFilter("config-changed-intent"));
    }

    /////////////////////////////////////////////////////////////
    // Parse Setup
    /////////////////////////////////////////////////////////////

    private void initParse() {
        // Subclasses are registered before Parse.initialize, as the Parse SDK requires, so fetched
        // records come back as these model types.
        ParseObject.registerSubclass(Page.class);
        ParseObject.registerSubclass(Place.class);
        ParseObject.registerSubclass(Like.class);
        ParseObject.registerSubclass(PlaceType.class);
        ParseObject.registerSubclass(PageBadge.class);
        ParseObject.registerSubclass(PKPass.class);

        // The app id and server URL come from Environment, so stored preferences can point the app
        // at another backend; no client key is sent.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(Environment.getParseAppId(getApplicationContext()))
                .clientKey(null)
                .enableLocalDataStore()
                .server(Environment.getParseServerUrl(getApplicationContext()))
                .build()
        );

        ParseUser.enableRevocableSessionInBackground();
        // With automatic users, the current Parse user is an anonymous one even before any
        // sign-in.
        ParseUser.enableAutomaticUser();

        // New objects get an empty ACL plus read and write access for the current user, because
        // the second argument adds that user's access.
        ParseACL.setDefaultACL(new ParseACL(), true);

        // The subscription result is only logged; a failure is not retried here.
        ParsePush.subscribeInBackground("global", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
    }

    /**
     * The tracker's latest fix, or the boardwalk itself while there is none.
     */
    public Location getCurrentLocation() {
        Location location = LocationTracker.getInstance().getCurrentLocation();
        return location != null ? location : getBoardwalkLocation();
    }

    /**
     * Builds a new Location on each call with fixed coordinates, so a caller may change it without
     * affecting others.
     */
    public Location getBoardwalkLocation() {
        Location l = new Location("Venice Boardwalk");
        l.setLatitude(33.986167907714844);
        l.setLongitude(-118.47331237792969);
        return l;
    }

    /**
     * Building the ConfigManager also starts its first remote fetch, so the first call here
     * triggers network work.
     */
    public ConfigManager getConfig() {
        if (config == null) {
            config = new ConfigManager(this);
        }
        return config;
    }

    public PageManager getPageManager() {
        if (pageManager == null) {
            pageManager = new PageManager(this);
        }
        return pageManager;
    }

    public LikesManager getLikesManager() {
        if (likesManager == null) {
            likesManager = new LikesManager(this);
        }
        return likesManager;
    }

    public PlaceTypeIcons getPlaceTypeIcons() {
        if (placeTypeIcons == null) {
            placeTypeIcons = new PlaceTypeIcons(getResources());
        }
        return placeTypeIcons;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    /**
     * With no fetched config, the minimum defaults to the installed version name, so the two
     * compare equal and no update is required.
     */
    public void checkVersion() {
        Version minAppVersion = new Version(getConfig().getMinAppVersion());

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Version appVersion = new Version(packageInfo.versionName);
            boolean updateRequired = appVersion.compareTo(minAppVersion) < 0;

            // Pages are rebroadcast only when the flag changes, so repeated config refreshes with
            // the same outcome cause no reload.
            boolean changed = this.updateRequired != updateRequired;
            this.updateRequired = updateRequired;

            if (changed) {
                getPageManager().broadcastPagesChanged(false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
