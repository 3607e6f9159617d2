package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
}
