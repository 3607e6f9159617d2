/*
 * Holds app-wide state in static fields, so any code can reach the context, the delegate and the
 * activity in front without holding a reference. onCreate resets that state and registers
 * lifecycle callbacks. The callbacks keep the list of live activities, the top activity and a
 * count of started activities, and the first start after the count reaches zero posts
 * DidBecomeActiveNotification. The static getters read what the callbacks last wrote, so they
 * answer null before onCreate or when no activity is in front.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object, reached through static calls. It follows the activities to know the
 * one in front and posts DidBecomeActiveNotification when the app comes to the foreground.
 */
public class Application extends android.app.Application {
    public static final String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";

    private static Context context;
    private static AppDelegate delegate;
    private static Activity topActivity;
    /**
     * Started minus stopped activities. A count instead of a flag keeps the hand-over between two
     * activities above zero, because the next one starts before the last one stops.
     */
    private static int startedActivities;
    private static final ArrayList<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        if (delegate != null) {
            // A delegate of an earlier start of the process no longer hears notifications, nor
            // the network; that start's receiver went with its context.
            NotificationCenter.removeObserver(delegate, null, null);
            try {
                NetworkReachability.removeObserver(delegate);
            } catch (IllegalArgumentException gone) {
                // Nothing is left to unregister.
            }
        }
        context = this;
        // Static fields last as long as the class stays loaded, so the count and the list are
        // reset here rather than carried over from an earlier instance.
        startedActivities = 0;
        activities.clear();
        delegate = new AppDelegate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment tests the old value. When A starts, the count goes from 0 to
                // 1 and the notification posts. When B starts, it goes from 1 to 2 and nothing
                // posts. Only after both have stopped does the next start post again.
                if (startedActivities++ == 0) {
                    NotificationCenter.postNotificationName(DidBecomeActiveNotification, null, null);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                // Clears the top only when the destroyed activity is the top one; an older
                // activity going away leaves the current top in place.
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
    }

    public static Context context() {
        return context;
    }

    public static Object delegate() {
        return delegate;
    }

    /**
     * The activities created and not yet destroyed.
     */
    public static List<Activity> runningActivities() {
        // A copy, so callers may iterate over it while activities are created or destroyed.
        return new ArrayList<>(activities);
    }

    public static Activity topActivity() {
        return topActivity;
    }

    public static ViewController topViewController() {
        return topActivity instanceof ViewController ? (ViewController) topActivity : null;
    }

    public static AssetManager assets() {
        return context.getAssets();
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int orientation() {
        // Any orientation other than landscape, including undefined or square, reports as
        // portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * A layout editor has no application object: the view's context stands in for it.
     */
    public static void initialiseInEditModeForView(View view) {
        if (context == null) {
            context = view.getContext().getApplicationContext();
        }
    }
}
