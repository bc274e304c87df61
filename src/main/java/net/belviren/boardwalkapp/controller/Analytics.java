/*
 * Passes custom events with string dimensions, and app-open intents, to Parse Analytics, which
 * reports them in the background without returning a result.
 */
package net.belviren.boardwalkapp.controller;

import android.content.Intent;

import com.parse.ParseAnalytics;

import java.util.Map;

public class Analytics {
    public static void trackEvent(String event, Map<String, String> dimensions) {
        ParseAnalytics.trackEventInBackground(event, dimensions);
    }

    public static void trackAppOpened(Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }
}
