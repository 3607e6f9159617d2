/*
 * Key-value observing: objects register observers per key path and announce each change with a
 * willChange call before it and a didChange call after it. ObservationManager does the bookkeeping
 * for one owner. willChangeValueForKey stores the old value when an observer asked for it.
 * didChangeValueForKey reads the new value, builds a change Dictionary for each observer and calls
 * each observer's callback by reflection. Without the earlier willChange call, "old" is null.
 */
package com.altero.pugpig.util;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Key-value observing: observers are told of a change of a key through their public
 * observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context).
 */
public interface Observable {
    /**
     * context is handed back unchanged to the observer's callback.
     */
    void addObserver(Object observer, String keyPath, int options, Object context);

    void removeObserver(Object observer, String keyPath);

    void willChangeValueForKey(String key);

    void didChangeValueForKey(String key);

    /**
     * Keeps the observers of one owner. Option bit 1 puts the new value under "new" in the change,
     * bit 2 the old one under "old"; values are read through the owner's getter named after the key.
     * Callbacks run on the main thread.
     */
    class ObservationManager {
        /**
         * Registrations are not merged, so the same observer and key added twice get two
         * callbacks, and removeObserver drops both.
         */
        private static class Registration {
            final Object observer;
            final String keyPath;
            final int options;
            final Object context;

            Registration(Object observer, String keyPath, int options, Object context) {
                this.observer = observer;
                this.keyPath = keyPath;
                this.options = options;
                this.context = context;
            }
        }

        private final Object owner;
        private final ArrayList<Registration> registrations = new ArrayList<>();
        /**
         * Holds old values from willChangeValueForKey until didChangeValueForKey removes them;
         * there is one slot per key, so a second willChange overwrites the first.
         */
        private final HashMap<String, Object> oldValues = new HashMap<>();

        public ObservationManager(Object owner) {
            this.owner = owner;
        }

        public synchronized void addObserver(Object observer, String keyPath, int options, Object context) {
            registrations.add(new Registration(observer, keyPath, options, context));
        }

        public synchronized void removeObserver(Object observer, String keyPath) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.observer == observer && r.keyPath.equals(keyPath)) {
                    registrations.remove(i);
                }
            }
        }

        public void willChangeValueForKey(String key) {
            synchronized (this) {
                for (Registration r : registrations) {
                    // The old value is read once per key, however many observers want it; the
                    // owner's getter runs while this lock is held.
                    if (r.keyPath.equals(key) && (r.options & 2) != 0) {
                        oldValues.put(key, valueForKey(key));
                        break;
                    }
                }
            }
        }

        public void didChangeValueForKey(final String key) {
            final ArrayList<Registration> matching = new ArrayList<>();
            final Object oldValue;
            synchronized (this) {
                for (Registration r : registrations) {
                    if (r.keyPath.equals(key)) {
                        matching.add(r);
                    }
                }
                oldValue = oldValues.remove(key);
            }
            if (matching.isEmpty()) {
                return;
            }
            // Read now on the calling thread, so a callback posted to the main thread reports the
            // value as it was at the change.
            final Object newValue = valueForKey(key);
            Runnable notify = new Runnable() {
                @Override
                public void run() {
                    for (Registration r : matching) {
                        synchronized (ObservationManager.this) {
                            if (!registrations.contains(r)) {
                                continue;
                            }
                        }
                        // Each observer gets its own Dictionary: options 3 fill both "new" and
                        // "old", options 0 leave it empty.
                        Dictionary change = new Dictionary();
                        if ((r.options & 1) != 0) change.setObject(newValue, "new");
                        if ((r.options & 2) != 0) change.setObject(oldValue, "old");
                        notifyObserver(r, key, change);
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notify.run();
            } else {
                Dispatch.mainQueue().post(notify);
            }
        }

        private void notifyObserver(Registration r, String key, Dictionary change) {
            try {
                // getMethod finds only a public method with exactly these four parameter types; an
                // observer without one is logged and skipped.
                Method m = r.observer.getClass().getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
                Dispatch.call(m, r.observer, key, owner, change, r.context);
            } catch (NoSuchMethodException e) {
                Log.log("ObservationManager: %s does not observe values", r.observer.getClass().getName());
            }
        }

        private Object valueForKey(String key) {
            // For key "ready" the names tried are ready, isReady and getReady; the first
            // no-argument method of any visibility on the owner's class chain is used.
            String capitalised = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (String name : new String[]{key, "is" + capitalised, "get" + capitalised}) {
                Method getter = Dispatch.method(owner.getClass(), name, null, false);
                if (getter != null) {
                    Object value = Dispatch.invokeMethod(getter, owner);
                    // Observers compare Booleans by identity.
                    return value instanceof Boolean ? Boolean.valueOf((Boolean) value) : value;
                }
            }
            return null;
        }
    }
}
