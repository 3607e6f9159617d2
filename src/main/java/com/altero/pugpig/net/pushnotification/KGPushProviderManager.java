/*
 * Reads push provider class names from the config, makes an instance of each, registers it and
 * keeps it; this happens once, on the first sharedInstance() call.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPCustomClassHelper;

import java.util.ArrayList;

/**
 * The push providers that Config.plist names under "Push Providers", each registered once.
 */
public class KGPushProviderManager {
    private static KGPushProviderManager sharedInstance;

    private final ArrayList<KGPushProvider> providers = new ArrayList<>();

    private KGPushProviderManager() {
        for (String name : (ArrayList<String>) PPConfig.sharedConfig().listForKey("Push Providers")) {
            // A name that yields no instance is skipped and never registered.
            KGPushProvider provider = PPCustomClassHelper.instanceFromName(name, "com.altero.pugpig.net.pushnotification", KGPushProvider.class);
            if (provider != null) {
                provider.register();
                providers.add(provider);
            }
        }
    }

    /**
     * Synchronized and lazy, so registration runs at most once per process.
     */
    public static synchronized KGPushProviderManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KGPushProviderManager();
        }
        return sharedInstance;
    }

    public boolean hasProviders() {
        return !providers.isEmpty();
    }
}
