package com.altero.pugpig.net.analytics;

import com.altero.pugpig.util.PPLog;

/**
 * The app's analytics: events are handed to the configured providers.
 */
public class KGAnalyticsManager {
    private static KGAnalyticsManager sharedInstance;

    public static synchronized KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KGAnalyticsManager();
        }
        return sharedInstance;
    }

    public void trackDeveloperEvent(String event) {
        PPLog.Log("Developer event: %s", event);
    }
}
