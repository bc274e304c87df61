/*
 * Keeps a frame layout square by shrinking its measured size to the smaller of the width and
 * height that the normal measure pass produced.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

    public class SquareFrameLayout extends FrameLayout {

        public SquareFrameLayout(Context context) {
            super(context);
        }

        public SquareFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Children are measured here against the original specs, before the frame's own size
            // is reduced.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // For example, a 300 by 200 result becomes 200 by 200.
            int d = Math.min(width, height);
            setMeasuredDimension(d, d);
        }
    }
