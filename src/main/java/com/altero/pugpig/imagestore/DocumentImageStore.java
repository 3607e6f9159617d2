package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * Snapshots of pages, one per page and variant (such as an orientation).
 */
public interface DocumentImageStore {
    boolean hasImageForPageNumber(int pageNumber, String variant);

    void saveImage(Bitmap image, int pageNumber, String variant);

    void removeImageForPageNumber(int pageNumber, String variant);

    void removeAllImages();

    /**
     * Drops the images held in memory.
     */
    void releaseMemory();

    Bitmap imageForPageNumber(int pageNumber, String variant);

    Bitmap imageForPageNumber(int pageNumber, String variant, int sampleSize);

    /**
     * True where the image will be handed to the callback later, on any thread.
     */
    boolean threadedImageForPageNumber(int pageNumber, String variant, int sampleSize, RunnableWith<Bitmap> callback);
}
