package com.fenlerel.msdict.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Image helpers.
 */
public class ImageUtils {

    /** Draws the drawable into a new bitmap of the given size; null when there is no drawable. */
    public static Bitmap scaleToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null)
            return null;
        // Width and height must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds stay set to this size after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
