/*
 * Makes a Parse image view square by forcing its measured height to match its measured width.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.parse.ParseImageView;

public class SquareImageView extends ParseImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = getMeasuredWidth();
        // The height from the normal measure pass is thrown away; a width of 120 gives a 120 by
        // 120 view whatever height the layout asked for.
        setMeasuredDimension(w, w); // set as square
    }

}
