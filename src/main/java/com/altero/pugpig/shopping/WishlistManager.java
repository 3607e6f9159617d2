package com.altero.pugpig.shopping;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPKeyedUnarchiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The products the reader put on the wishlist, each a Dictionary of "id", "title", "price" and
 * "url", kept in the app's files. Listeners hear of every change.
 */
public class WishlistManager {
    private static WishlistManager sharedManager;

    private final ArrayList<Dictionary> items;
    private final ArrayList<Runnable> listeners = new ArrayList<>();

    private WishlistManager() {
        Object saved = PPKeyedUnarchiver.unarchiveObjectWithFile(path());
        items = saved instanceof ArrayList ? (ArrayList<Dictionary>) saved : new ArrayList<Dictionary>();
    }

    public static synchronized WishlistManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new WishlistManager();
        }
        return sharedManager;
    }

    private static String path() {
        return new File(Application.context().getFilesDir(), "KGWishlist").getPath();
    }

    public synchronized List<Dictionary> wishlist() {
        return new ArrayList<>(items);
    }

    /**
     * Adds the product, unless one with its id is there already.
     */
    public void addItem(Dictionary item) {
        synchronized (this) {
            for (Dictionary existing : items) {
                if (existing.objectForKey("id").equals(item.objectForKey("id"))) {
                    return;
                }
            }
            items.add(item);
        }
        changed();
    }

    public void clear() {
        synchronized (this) {
            items.clear();
        }
        changed();
    }

    private void changed() {
        ArrayList<Runnable> current;
        synchronized (this) {
            PPKeyedUnarchiver.archiveRootObject(new ArrayList<>(items), path());
            current = new ArrayList<>(listeners);
        }
        for (Runnable listener : current) {
            listener.run();
        }
    }

    /**
     * The listener is also the handle to remove it with.
     */
    public synchronized Runnable addOnChangeListener(Runnable listener) {
        listeners.add(listener);
        return listener;
    }

    public synchronized void removeOnChangeListener(Runnable listener) {
        listeners.remove(listener);
    }
}
