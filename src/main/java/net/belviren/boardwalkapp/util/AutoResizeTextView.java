package net.belviren.boardwalkapp.util;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

/**
 * A text view that shrinks its text to fit.
 */
public class AutoResizeTextView extends AutofitTextView {

    /**
     * Only the constructor used for XML inflation exists, so the view is built from layouts.
     */
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
