/*
 * Parse "PlaceType" record that gives an opaque color built from stored red, green and blue
 * numbers, and an icon file. getDisclosureDrawable tints a copy of a white disclosure drawable
 * with an adjusted version of that color. It caches the result per instance.
 */
package net.belviren.boardwalkapp.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.util.ColorUtils;

@ParseClassName("PlaceType")
public class PlaceType extends ParseObject {
    private Drawable cachedDrawable;
    private int cachedColor = -1;

    public ParseFile getIcon300() {
        return getParseFile("icon300");
    }

    public int getColor() {
        Number r = getNumber("red");
        Number g = getNumber("green");
        Number b = getNumber("blue");

        if (cachedColor < 0) {
            cachedColor = Color.argb(255, r.intValue(), g.intValue(), b.intValue());
        }
        return cachedColor;
    }

    public void prefetchIcon() {
        ParseFile icon = getIcon300();
        if (icon == null) return;
        if (icon.isDataAvailable()) return;
        icon.getDataInBackground();
    }

    public Drawable getDisclosureDrawable(Context context) {
        // Built on the first call only; the context passed on later calls is ignored.
        if (cachedDrawable == null) {
            int color = ColorUtils.adjustColor(getColor());
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // uses of the same resource.
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.white_disclosure, null).mutate();
            // Multiplying onto white leaves the adjusted color itself wherever the image is white.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            cachedDrawable = drawable;
        }
        return cachedDrawable;
    }
}
