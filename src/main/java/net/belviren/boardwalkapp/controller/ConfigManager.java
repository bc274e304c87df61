/*
 * Caches the remote Parse config and exposes typed settings with local defaults that apply until a
 * fetch succeeds. refresh starts a background fetch at most once per hour and not while one is in
 * flight. A successful fetch replaces the cached config, records the time and sends the
 * config-changed local broadcast that the application listens for.
 */
package net.belviren.boardwalkapp.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.Date;

public class ConfigManager {
    /**
     * Blocks overlapping fetches; it is cleared in the fetch callback, or at once when no fetch is
     * needed.
     */
    boolean fetching = false;
    ParseConfig config;
    Context context;

    public ConfigManager(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * Time of the last successful fetch; null makes the next refresh fetch.
     */
    Date lastFetched;
    public synchronized void refresh() {
        if (fetching) return;
        fetching = true;

        Date now = new Date();
        // Fetches when the last success is over 3,600,000 ms (one hour) old. A success 30 minutes
        // ago skips the fetch; one 61 minutes ago fetches.
        if (lastFetched == null || lastFetched.getTime() < now.getTime() - 1000 * 60 * 60) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig fetchedConfig, ParseException e) {
                    if (e == null) {
                        config = fetchedConfig;
                        lastFetched = new Date();
                        broadcastConfigChanged();
                    } else {
                        // Let's allow for retry
                        lastFetched = null;
                    }
                    // Cleared on both the success and error paths so a later refresh can run.
                    fetching = false;
                }
            });
        } else {
            fetching = false;
        }
    }

    private void broadcastConfigChanged() {
        Log.d("BW", "Broadcasting Config Changed");
        Intent intent = new Intent("config-changed-intent");
        LocalBroadcastManager.getInstance(BoardwalkApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public String getMinAppVersion() {
        // Defaults to the installed version name, so with no config or no key no update is
        // required; "0" is used only if the package lookup fails.
        String defaultMinVersion = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            defaultMinVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return config != null ? config.getString("minAppVersionAndroid", defaultMinVersion) : defaultMinVersion;
    }

    /**
     * This getter and those below return their hardcoded default while no config has been fetched
     * or when the key is absent.
     */
    public double getPageFilterDistance() {
        return config != null ? config.getDouble("pageFilterDistance", 1000) : 1000;
    }

    public double getPageFilterMagnetismMin() {
        return config != null ? config.getDouble("pageFilterMagnetismMin", 0) : 0;
    }

    public double getSignificantMoveMinMeters() {
        return config != null ? config.getDouble("significantMoveMinMeters", 400) : 400;
    }

    public double getSignificantMoveMinSeconds() {
        return config != null ? config.getDouble("significantMoveMinSeconds", 300) : 300;
    }

    public long getPagesStaleMinutes() {
        return config != null ? config.getLong("pagesStaleMinutes", 60) : 60;
    }

    public boolean isSortSeenAndLikedLast() {
        return config != null ? config.getBoolean("sortSeenAndLikedLast", true) : true;
    }

    public boolean isDisableSwipeLeftDelete() {
        return config != null ? config.getBoolean("disableSwipeLeftDelete", true) : true;
    }

    public String getWebPassesRootUrl() {
        // Null means no web passes URL is configured, which is exactly what hasWebPassesRootUrl
        // checks.
        return config != null ? config.getString("webPassesRootUrl", null) : null;
    }

    public boolean hasWebPassesRootUrl() {
        return getWebPassesRootUrl() != null;
    }
}
