/*
 * Small bitmap helpers that give null instead of failing when allocation fails or data is missing,
 * and that scale to a Size rounded to whole pixels.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.ui.Size;

public class BitmapUtils {
    public static Bitmap.Config preferredConfig = Bitmap.Config.ARGB_8888;

    /**
     * Null where memory or the size does not allow it.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap decodeByteArray(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap createScaledBitmap(Bitmap source, Size size) {
        // Sizes are rounded and kept at least 1, so 0.3 by 40.5 gives 1 by 41.
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(size.width)), Math.max(1, Math.round(size.height)), true);
    }
}
