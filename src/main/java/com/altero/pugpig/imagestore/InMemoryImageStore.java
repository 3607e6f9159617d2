/*
 * Keeps page snapshots only in a map keyed by page number and variant, so releasing them loses
 * them. All map access is synchronized on the store. releaseMemory drops every image, and the
 * sampled and threaded lookups fall back on the plain one.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;

/**
 * Snapshots kept in memory only; every image is at hand at once.
 */
public class InMemoryImageStore implements DocumentImageStore {
    private final HashMap<String, Bitmap> images = new HashMap<>();

    public Object init() {
        return this;
    }

    /**
     * Page 3 with variant "landscape" becomes "3:landscape"; a null variant gives "3:null".
     */
    private static String key(int pageNumber, String variant) {
        return pageNumber + ":" + variant;
    }

    @Override
    public synchronized boolean hasImageForPageNumber(int pageNumber, String variant) {
        return images.containsKey(key(pageNumber, variant));
    }

    @Override
    public synchronized void saveImage(Bitmap image, int pageNumber, String variant) {
        images.put(key(pageNumber, variant), image);
    }

    @Override
    public synchronized void removeImageForPageNumber(int pageNumber, String variant) {
        images.remove(key(pageNumber, variant));
    }

    @Override
    public synchronized void removeAllImages() {
        images.clear();
    }

    @Override
    public void releaseMemory() {
        removeAllImages();
    }

    @Override
    public synchronized Bitmap imageForPageNumber(int pageNumber, String variant) {
        return images.get(key(pageNumber, variant));
    }

    /**
     * Images are kept at full size, so sampleSize is ignored.
     */
    @Override
    public Bitmap imageForPageNumber(int pageNumber, String variant, int sampleSize) {
        return imageForPageNumber(pageNumber, variant);
    }

    /**
     * Always false, so under the interface's contract the callback is never invoked.
     */
    @Override
    public boolean threadedImageForPageNumber(int pageNumber, String variant, int sampleSize, RunnableWith<Bitmap> callback) {
        return false;
    }
}
