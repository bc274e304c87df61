package com.parse;

/**
 * Parse allows one initialize a process; Robolectric makes a new application for each test, so
 * the SDK's own package-private resets are called in between.
 */
public final class ParseTestSupport {
    public static void reset() {
        // These calls are package-private, which is why this class is in com.parse.
        Parse.destroy();
        Parse.disableLocalDatastore();
        ParseUser.disableAutomaticUser();
    }

    /** Retries of failed requests follow at once. */
    public static void retryAtOnce() {
        // Lets a test with the server down see the fetch fail within its settle time.
        ParseRequest.setDefaultInitialRetryDelay(1);
    }
}
