/*
 * Decodes asset images in two passes. optimalAssetInSampleSize reads only the image bounds to
 * choose a power-of-two sample size, and loadScaledAssetBitmap then decodes the pixels with that
 * size.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images from the assets, decoded at a reduced sample size.
 */
public class PPBitmapUtils {
    /**
     * The largest power of two that keeps both sides at least as large as asked.
     */
    public static int optimalAssetInSampleSize(String assetPath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without decoding any pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = Application.assets().open(assetPath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // An asset that cannot be opened falls back to full size.
            return 1;
        }
        int sampleSize = 1;
        // For a 2000x1500 image asked at 400x300: halving gives 1000x750, so 2; then 500x375, so
        // 4; then 250 is below 400, so the result is 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap loadScaledAssetBitmap(String assetPath, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = Application.assets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A null result also comes from decodeStream itself when the data is no image it can
            // decode.
            return null;
        }
    }
}
