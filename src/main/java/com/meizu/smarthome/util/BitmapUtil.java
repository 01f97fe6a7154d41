/*
 * Converts images between drawables, byte arrays and bitmaps, and shrinks bitmaps to a bounding
 * box; each method returns null or its input unchanged when there is nothing to do.
 */
package com.meizu.smarthome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    /**
     * Draws the drawable into a new bitmap. Its intrinsic size is used when it has one, else
     * defWidth x defHeight.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int defWidth, int defHeight) {
        if (drawable == null) {
            return null;
        }
        // Hands back the drawable's own bitmap rather than drawing a new one, so the result is
        // shared with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as colors and shapes, report -1 here and take
        // the defaults.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defWidth;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defHeight;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Scales the bitmap down to fit width x height, keeping its aspect; smaller ones stay. */
    public static Bitmap smallBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The smaller of the two ratios makes both sides fit, e.g. 400x200 into 100x100 gives
        // min(0.25, 0.5) = 0.25, so 100x50.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        // Keeps each side at least one pixel, e.g. 1000x1 at 0.1 rounds its height to 0 and is
        // raised to 1.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap decodeFromBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // BitmapFactory gives null for bytes that are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
