package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The app's central object: the active feed, the reader's settings, and the routes to the
 * screens. Internal app URLs (scheme pugpig) are routed as in-app links to the screen that
 * declares them. It starts the analytics, the garbage collector and push at launch.
 */
public class AppDelegate {
    private static final String ACTIVE_ENDPOINT = "PPActiveEndpoint";
    private static final String OPDS_UPDATED = "PPOPDSUpdated";
    private static final String ALLOW_MOBILE = "PPAllowMobileAutomaticDownloads";
    private static final String ALLOW_WIFI = "PPAllowWifiAutomaticDownloads";

    public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);
    private Scrapbook scrapbook;

    public AppDelegate() {
        PPDynamicBundleManager.loadDynamicBundle();
        NotificationCenter.addObserver(this, "didBecomeActive", Application.DidBecomeActiveNotification, null);
        KGAnalyticsManager.sharedInstance();
        GarbageCollector.sharedGarbageCollector();
        KGPushProviderManager.sharedInstance();
    }

    /**
     * Coming to the front, the app looks for a newer dynamic bundle.
     */
    private void didBecomeActive() {
        PPDynamicBundleManager.updateBundle();
    }

    /**
     * Asks the reader to update when this build is older than the minimum the publisher supports.
     */
    public void showApplicationUpdateRequest() {
        String minimum = Application.preferences().getString("PPMinSupportedVersion", "");
        Activity activity = Application.topActivity();
        if (minimum.isEmpty() || StringUtils.stringIntegerValue(minimum) <= BuildConfig.VERSION_CODE || activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_update))
                .setMessage(PPStringUtils.get(R.string.pugpig_alert_message_update))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static SharedPreferences preferences() {
        return Application.preferences();
    }

    /**
     * The OPDS feed being read: the one chosen last, else the first of Config.plist.
     */
    public String activeEndpoint() {
        String endpoint = preferences().getString(ACTIVE_ENDPOINT, null);
        if (endpoint == null && !PPConfig.sharedConfig().endpoints().isEmpty()) {
            endpoint = (String) ((Dictionary) PPConfig.sharedConfig().endpoints().get(0)).objectForKey("URL");
        }
        return endpoint;
    }

    /**
     * Makes the feed at that URL the one read from now on.
     */
    public void resetActiveEndpoint(String url) {
        preferences().edit().putString(ACTIVE_ENDPOINT, url).apply();
    }

    /**
     * Records when the feed was last loaded.
     */
    public void setOPDSUpdated(URL feed, Exception error) {
        if (error == null) {
            preferences().edit().putLong(OPDS_UPDATED, System.currentTimeMillis()).apply();
        } else {
            PPLog.Log("AppDelegate: feed %s not updated: %s", feed, error);
        }
    }

    public boolean allowMobileAutomaticDownloads() {
        return preferences().getBoolean(ALLOW_MOBILE, false);
    }

    public void setAllowMobileAutomaticDownloads(boolean allow) {
        preferences().edit().putBoolean(ALLOW_MOBILE, allow).apply();
    }

    public boolean allowWifiAutomaticDownloads() {
        return preferences().getBoolean(ALLOW_WIFI, true);
    }

    public void setAllowWifiAutomaticDownloads(boolean allow) {
        preferences().edit().putBoolean(ALLOW_WIFI, allow).apply();
    }

    /**
     * Opens an internal app URL in the screen of this app that declares it; false where none does.
     */
    public boolean routeInternalAppURL(URL url) {
        if (url == null || !"pugpig".equals(url.getProtocol())) {
            return false;
        }
        Context context = Application.context();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            PPLog.Log("AppDelegate: no screen for %s", url);
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    public Scrapbook scrapbook() {
        if (scrapbook == null) {
            scrapbook = new Scrapbook();
        }
        return scrapbook;
    }

    private boolean route(String url) {
        return routeInternalAppURL(URLUtils.URLWithString(url));
    }

    public boolean showSettings() {
        return route("pugpig://settings");
    }

    public boolean openScrapbook() {
        return route("pugpig://scrapbook");
    }

    /**
     * Leaves the reader for the list of editions.
     */
    public boolean returnToDocumentPicker() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        return route("pugpig://picker");
    }

    /**
     * Downloads the update of the edition being read, where it has one.
     */
    public boolean updateCurrentDocument() {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (document == null || document.state() != 1) {
            return false;
        }
        PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
        return true;
    }

    /**
     * Opens the account screen, where a subscriber logs in.
     */
    public boolean showAccount() {
        return route("pugpig://login");
    }

    /**
     * Makes the document the one being read and opens the reader, at the page given.
     */
    public void openDocument(Document document, URL page) {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        String link = PPStringUtils.machineFormat("pugpig://content?editionID=%s", Uri.encode(document.uuid()));
        if (page != null) {
            link += "&page=" + Uri.encode(page.toString());
        }
        route(link);
    }
}
