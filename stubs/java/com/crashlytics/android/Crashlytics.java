// Stand-in for Fabric's Crashlytics crash reporter: a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Reports nothing, unlike Crashlytics, which sends crash reports.
 */
public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
