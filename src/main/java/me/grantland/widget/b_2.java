/*
 * Holds an array of three attribute IDs for an autofit text view and each attribute's index in it.
 */
package me.grantland.widget;

public final class b_2 {

    public static final class a_2 {
        public static final int[] AutofitTextView = {
                2130772018, 2130772019, 2130772020
        };
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
    }
}
