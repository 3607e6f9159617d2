package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.altero.pugpig.util.Observable;

/**
 * Shows the pages of a document one after another; "pageNumber" is observable.
 */
public class PagedDocControl extends FrameLayout implements Observable {
    private final ObservationManager observers = new ObservationManager(this);
    private int pageNumber;

    public PagedDocControl(Context context) {
        super(context);
    }

    public int pageNumber() {
        return pageNumber;
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
