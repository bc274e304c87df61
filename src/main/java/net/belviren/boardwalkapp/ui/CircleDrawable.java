/*
 * Paints a filled circle in one fixed color and then strokes the same circle with a one-pixel
 * white outline, sizing both from the width of the drawable's bounds.
 */
package net.belviren.boardwalkapp.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {

    private int color;

    public CircleDrawable(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        Path path = new Path();
        // Center and radius all come from half the bounds width with integer division, so height
        // and the bounds offset are ignored; a width of 41 gives center (20,20) and radius 20.
        path.addCircle(bounds.width() / 2, bounds.width() / 2, bounds.width() / 2, Path.Direction.CW);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.drawPath(path, paint);

        // The second pass reuses the same path and paint, so the white outline lies exactly on the
        // edge of the filled circle.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
