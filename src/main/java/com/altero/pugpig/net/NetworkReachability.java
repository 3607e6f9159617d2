/*
 * Answers connectivity questions from the system ConnectivityManager and lets objects register a
 * method by name, to be called on each connectivity change. The first registration installs a
 * CONNECTIVITY_ACTION broadcast receiver, and removing the last one unregisters it. Each broadcast
 * calls every registered method reflectively on its target. All registration state is static.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NetworkReachability {

    public enum State {
        Unknown,
        Unreachable,
        Wifi,
        Mobile
    }

    // region Reflection

    private static class Target {
        private Object target;
        private Method method;

        /**
         * The method is looked up by name on the target's class once, here, so each broadcast
         * invokes it without a new lookup.
         */
        private Target(Object target, String method) {
            this.target = target;
            this.method = Dispatch.method(target.getClass(), method, null, false);
        }
    }

    /**
     * The same target may appear more than once; entries stay in registration order.
     */
    private static ArrayList<Target> targets = new ArrayList<>();

    // endregion

    private static BroadcastReceiver networkStateReceiver;

    public static void addObserver(Object target, String method) {
        targets.add(new Target(target, method));
        // The receiver is installed only on the change from zero to one observer.
        if (targets.size() == 1) {
            startWatchingReachability();
        }
    }

    public static boolean isNetworkReachable() {
        ConnectivityManager conMgr = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A network that exists but is not both available and connected counts as unreachable.
        return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
    }

    public static State networkReachabilityState() {
        ConnectivityManager conMgr = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Only a missing active network gives Unreachable. A present but disconnected Wi-Fi or
        // mobile network still reports its type, and any other type gives Unknown.
        if (activeNetwork == null) {
            return State.Unreachable;
        }
        else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return State.Wifi;
        }
        else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return State.Mobile;
        }
        return State.Unknown;
    }

    public static void removeObserver(Object target) {
        // Scans from the end and removes only the most recent entry for this exact object, so a
        // target added twice needs two calls.
        for (int index = targets.size(); index > 0; index--) {
            if (targets.get(index - 1).target == target) {
                targets.remove(index - 1);
                break;
            }
        }
        if (targets.size() == 0) {
            stopWatchingReachability();
        }
    }

    private static void startWatchingReachability() {
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Iterating over a copy lets observers add or remove themselves during dispatch
                // without disturbing the loop.
                final ArrayList<Target> targetsCopy = (ArrayList<Target>) targets.clone();
                for (Target target : targetsCopy) {
                    Dispatch.invokeMethod(target.method, target.target);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Application.context().registerReceiver(networkStateReceiver, intentFilter);
    }

    private static void stopWatchingReachability() {
        // Already stopped when the last observer went before.
        if (networkStateReceiver == null) {
            return;
        }
        Application.context().unregisterReceiver(networkStateReceiver);
        networkStateReceiver = null;
    }

}
