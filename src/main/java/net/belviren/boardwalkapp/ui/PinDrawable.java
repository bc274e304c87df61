/*
 * Draws a map pin: a white-filled circle with a stalk below it, outlined first in white and then
 * in the given color, with an optional icon tinted that color drawn over the circle. The icon is
 * kept as an alpha-only copy, so the SRC_ATOP color filter paints its shape in the pin color.
 */
package net.belviren.boardwalkapp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PinDrawable extends Drawable {
    private Bitmap source;
    private int color;

    public PinDrawable(int color, Bitmap icon) {
        this.color = color;
        if (icon != null) {
            // ALPHA_8 keeps only the icon's coverage; the color filter supplies the color at draw
            // time.
            source = icon.copy(Bitmap.Config.ALPHA_8, true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float height = bounds.height();
        final float width = bounds.width();
        // For a 50×80 bound, the stroke is 6 px, the white underlay 7 px and the inset 3 px. That
        // gives a circle of radius 22 and a stalk from y 74 up to y 44.
        final float strokePix = (float) (width * 0.12);
        final float strokeFinalPix = strokePix + 1;
        // The stalk length is however much the height exceeds the width, so a square or wide bound
        // has no stalk.
        final float pointyBit = Math.max(0, height - width);
        final Rect inner = new Rect(bounds);
        inner.inset((int)strokeFinalPix/2, (int)strokeFinalPix/2);
        final Path pinPath = new Path();
        pinPath.addCircle(inner.width()/2, inner.width()/2, inner.width()/2, Path.Direction.CW);
        pinPath.moveTo(inner.width()/2, inner.height());
        pinPath.lineTo(inner.width()/2, inner.height() - pointyBit);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(inner.left, inner.top);
        canvas.drawPath(pinPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        // The wider white stroke is drawn first so a white rim shows around the narrower colored
        // stroke drawn over it.
        paint.setStrokeWidth(strokeFinalPix);
        canvas.drawPath(pinPath, paint);
        paint.setColor(color);
        paint.setStrokeWidth(strokePix);
        canvas.drawPath(pinPath, paint);
        if (source != null) {
            // This works out to strokePix, e.g. 6 px, so the icon square is the bound's width
            // minus one stroke on each side.
            final float offset = strokeFinalPix - (strokeFinalPix - strokePix);
            final Rect iconRect = new Rect(0, 0, (int)width, (int)width);
            iconRect.inset((int)offset, (int)offset);
            final Bitmap scaled = Bitmap.createScaledBitmap(source, iconRect.width(), iconRect.height(), true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
            // Undoing the inner translation places the icon relative to the canvas origin, and the
            // new save pairs with the final restore.
            canvas.restore();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            canvas.save();
            canvas.translate(offset, offset);
            canvas.drawBitmap(scaled, new Matrix(), paint);
        }
        // Closes whichever save is open, keeping the canvas state balanced whether or not an icon
        // was drawn.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
