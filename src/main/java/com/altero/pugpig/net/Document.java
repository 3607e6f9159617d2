package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.util.Observable;

import java.net.URL;

/**
 * An edition: its source feed, its own cache, its pages and its download state.
 */
public class Document implements Observable {
    public static final String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";

    private final ObservationManager observers = new ObservationManager(this);
    private String uuid;
    private DocumentTypeDelegate sourceTypeDelegate;
    private DocumentDataSource dataSource;

    DocumentCache cache;
    URL sourceURL;
    int state;

    public String uuid() {
        return uuid;
    }

    public DocumentCache cache() {
        return cache;
    }

    public URL sourceURL() {
        return sourceURL;
    }

    public DocumentTypeDelegate sourceTypeDelegate() {
        return sourceTypeDelegate;
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        willChangeValueForKey("state");
        this.state = state;
        didChangeValueForKey("state");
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
