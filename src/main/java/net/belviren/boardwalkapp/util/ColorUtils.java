package net.belviren.boardwalkapp.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The same hue, darkened to three quarters of its brightness.
     */
    public static int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only value changes, so hue and saturation stay. Alpha is passed on separately because
        // HSV holds none.
        hsv[2] *= 0.75f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A title color taken from the given color that stays readable on the light list rows: the
     * color darkened as adjustColor does.
     */
    public static int titleColorFor(int color) {
        return adjustColor(color);
    }

    /**
     * Black or white, whichever reads better on the given color.
     */
    public static int contrastColor(int color) {
        // Weighted channels scaled to 0..1. Pure red gives 0.299, which is below 0.5, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
