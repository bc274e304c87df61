package net.belviren.boardwalkapp.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Keeps what the app-wide helpers need from the application context, set once at start.
 */
public class AppInitializer {
    /**
     * Stays 1 until initialize runs, so before that dpToPx(float) returns dp unscaled, only
     * rounded.
     */
    private static float density = 1f;

    public static void initialize(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * With density 2.0, 10.3 dp gives round(20.6) = 21 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
