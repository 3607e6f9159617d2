/*
 * Registers a Watcher with NetworkReachability by the name of its method, sends the platform's
 * connectivity broadcast and checks that the method ran once. It then removes the watcher twice
 * and checks that a further broadcast leaves the count unchanged. The application delegate is
 * taken off the observers first, so its own reaction to the broadcast plays no part.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkReachabilityTest {
    /**
     * Counts how often its method is called; the assertions read the field directly.
     */
    static class Watcher {
        int updates;

        private void updateState() {
            updates++;
        }
    }

    @Test
    public void observerIsCalledWhenConnectivityChanges() {
        // The watcher is the only observer.
        NetworkReachability.removeObserver(com.altero.pugpig.app.Application.delegate());
        Watcher watcher = new Watcher();
        NetworkReachability.addObserver(watcher, "updateState");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper has to run to idle before
        // the count can change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, watcher.updates);

        NetworkReachability.removeObserver(watcher);
        // Removed twice: nothing is left to stop.
        NetworkReachability.removeObserver(watcher);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one, because the removal kept the second broadcast from reaching the watcher.
        assertEquals(1, watcher.updates);
    }
}
