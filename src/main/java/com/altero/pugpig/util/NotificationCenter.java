/*
 * A process-wide registry of observers, each keyed by a notification name and optionally by a
 * sender object. postNotificationName wraps its arguments in a Notification and hands it to
 * deliver on the main thread. It calls deliver directly when already on that thread and otherwise
 * posts to the main Handler. deliver copies the matching entries while holding the list's lock,
 * then calls each observer by name through Dispatch.performSelector outside that lock.
 */
package com.altero.pugpig.util;

import android.os.Looper;

import java.util.ArrayList;

/**
 * Observers register a method by name for a notification name; a post calls method(Notification)
 * or method() on the main thread.
 */
public class NotificationCenter {
    private static class Entry {
        final Object observer;
        final String selector;
        final String name;
        final Object object;

        Entry(Object observer, String selector, String name, Object object) {
            this.observer = observer;
            this.selector = selector;
            this.name = name;
            this.object = object;
        }
    }

    private static final ArrayList<Entry> entries = new ArrayList<>();

    public static void addObserver(Object observer, String selector, String name, Object object) {
        synchronized (entries) {
            entries.add(new Entry(observer, selector, name, object));
        }
    }

    /**
     * A null name or object matches any.
     */
    public static void removeObserver(Object observer, String name, Object object) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Entry e = entries.get(i);
                if (e.observer == observer && (name == null || name.equals(e.name)) && (object == null || object == e.object)) {
                    entries.remove(i);
                }
            }
        }
    }

    public static void postNotificationName(String name, Object object, Dictionary userInfo) {
        final Notification notification = new Notification(name, object, userInfo);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(notification);
        } else {
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    deliver(notification);
                }
            });
        }
    }

    private static void deliver(Notification notification) {
        ArrayList<Entry> matching = new ArrayList<>();
        synchronized (entries) {
            for (Entry e : entries) {
                // An entry with a null object receives posts from any sender; otherwise the posted
                // object must be the very same instance.
                if (e.name.equals(notification.name()) && (e.object == null || e.object == notification.object())) {
                    matching.add(e);
                }
            }
        }
        // Observers are called from the copy, so a callback that adds or removes observers does
        // not disturb the loop; an entry removed by an earlier callback in this delivery is
        // skipped.
        for (Entry e : matching) {
            synchronized (entries) {
                if (!entries.contains(e)) {
                    continue;
                }
            }
            // The Notification is passed if the observer's method takes it, else the method is
            // called with no argument; if no method has that name, IllegalArgumentException
            // escapes the post.
            Dispatch.performSelector(e.observer, e.selector, notification);
        }
    }
}
