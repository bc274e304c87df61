package net.belviren.boardwalkapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers. Each result is a new ARGB_8888 bitmap, and the input is never drawn on.
 */
public class BitmapUtils {

    /**
     * Draws the drawable into a new bitmap of the given size.
     */
    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable keeps its earlier bounds, which may be
        // empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes image data scaled to the given size; null when there is no data or it does not
     * decode. A size of 0 keeps the decoded size.
     */
    public static Bitmap decodeScaled(byte[] data, int width, int height) {
        if (data == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // A size of 0 or below in either dimension skips scaling and returns the decoded bitmap as
        // is.
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Crops the bitmap to the circle inside its smaller side; null stays null.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The opaque circle is the mask. With SRC_IN, the bitmap drawn next keeps its pixels only
        // inside the circle.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the longer side. For 200x100, size is 100 and the bitmap is drawn at x = -50, y
        // = 0.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
