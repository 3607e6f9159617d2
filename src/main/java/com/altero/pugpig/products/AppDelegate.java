package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The app's central object: the active feed, the reader's settings, and the routes to the
 * screens and the app's own links (scheme pugpig). At launch it loads the dynamic bundle and
 * starts the analytics, the garbage collector, push and the download notifications; coming to the
 * front it loads the feed.
 */
public class AppDelegate {
    private static final String ACTIVE_ENDPOINT = "PPActiveEndpoint";
    private static final String OPDS_UPDATED = "PPOPDSUpdated";
    private static final String ALLOW_MOBILE = "PPAllowMobileAutomaticDownloads";
    private static final String ALLOW_WIFI = "PPAllowWifiAutomaticDownloads";
    private static final String AUTO_ARCHIVE = "PPAutoArchiveDuration";
    private static final String FORCED_COUNTRY = "PPForcedNetworkCountryCode";

    /**
     * Posted when the edition to read changes, with the edition.
     */
    public static final String CurrentDocumentChangedNotification = "PPCurrentDocumentChangedNotification";

    public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);
    public Label refreshedAgoLabel;
    private Scrapbook scrapbook;
    private boolean wasReachable;

    public AppDelegate() {
        PPDynamicBundleManager.loadDynamicBundle();
        NotificationCenter.addObserver(this, "didBecomeActive", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "catalogueLoaded", DocumentManager.OPDSChangedNotification, null);
        wasReachable = NetworkReachability.isNetworkReachable();
        NetworkReachability.addObserver(this, "reachabilityChanged");
        KGAnalyticsManager.sharedInstance();
        GarbageCollector.sharedGarbageCollector();
        KGPushProviderManager.sharedInstance();
        DocumentNotificationManager.sharedManager().notifyAllDownloading();
    }

    /**
     * Coming to the front, the app looks for a newer dynamic bundle and loads its feed, opening
     * the newest edition where none is being read. Where Config.plist lists several feeds and
     * none has been chosen, the feed picker shows instead.
     */
    private void didBecomeActive() {
        PPDynamicBundleManager.updateBundle();
        if (!preferences().contains(ACTIVE_ENDPOINT) && PPConfig.sharedConfig().endpoints().size() > 1) {
            showFeedPicker();
            return;
        }
        loadActiveFeed(true);
    }

    /**
     * Global search looks through the catalogue last loaded.
     */
    private void catalogueLoaded(Notification notification) {
        GlobalSearchViewController.configureWithFeed((OPDSFeed) notification.object());
    }

    public boolean showFeedPicker() {
        start(FeedPickerViewController.class, 0);
        return true;
    }

    public boolean showGlobalSearch() {
        start(GlobalSearchViewController.class, 0);
        return true;
    }

    /**
     * Back online, the app loads its feed, as it does coming to the front.
     */
    private void reachabilityChanged() {
        boolean reachable = NetworkReachability.isNetworkReachable();
        if (reachable && !wasReachable) {
            loadActiveFeed(true);
        }
        wasReachable = reachable;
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
     * Makes the feed at that URL the one read from now on: nothing is read, the feed is loaded
     * and its newest edition opens in the reader, over whatever screen chose it.
     */
    public void resetActiveEndpoint(String url) {
        preferences().edit().putString(ACTIVE_ENDPOINT, url).apply();
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        loadFeed(true, true);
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
     * Days after which a downloaded edition is archived at start; 0 for never.
     */
    public int autoArchiveDuration() {
        return preferences().getInt(AUTO_ARCHIVE, 0);
    }

    public void setAutoArchiveDuration(int days) {
        preferences().edit().putInt(AUTO_ARCHIVE, days).apply();
    }

    /**
     * Archives the downloaded editions, but the one being read, older than the auto-archive
     * duration.
     */
    private void autoArchive() {
        long maxAge = autoArchiveDuration() * 24L * 3600000L;
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (maxAge > 0 && PPDocumentUtils.isDownloaded(document) && document != DocumentManager.sharedManager().currentlyReadingDocument()) {
                long downloaded = new java.io.File(document.cache().cacheURLForURL(document.sourceURL()).getPath()).lastModified();
                if (System.currentTimeMillis() - downloaded > maxAge) {
                    PPDocumentUtils.archive(document);
                }
            }
        }
    }

    /**
     * The country the feed is asked for instead of the device's, or null.
     */
    public String activeForcedNetworkCountryCode() {
        return preferences().getString(FORCED_COUNTRY, null);
    }

    public void setActiveForcedNetworkCountryCode(String countryCode) {
        preferences().edit().putString(FORCED_COUNTRY, countryCode).apply();
    }

    /**
     * Takes the app's own links: content?editionID=...[&page=...] opens the edition,
     * previewfeed?code=... reads the preview feed, picker shows the feed picker, subscribe
     * starts buying a subscription, settings?index=... and login open the settings and the
     * account, scrapbook the scrapbook. False where nothing takes it.
     */
    public boolean routeInternalAppURL(URL url) {
        if (url == null || !"pugpig".equals(url.getProtocol())) {
            return false;
        }
        Uri link = Uri.parse(url.toString());
        String host = link.getHost() == null ? "" : link.getHost();
        switch (host) {
            case "content": {
                Document document = DocumentManager.sharedManager().documentWithUuid(link.getQueryParameter("editionID"));
                if (document == null) {
                    return false;
                }
                openDocument(document, URLUtils.URLWithString(link.getQueryParameter("page")));
                return true;
            }
            case "previewfeed": {
                String feed = (String) ((Dictionary) PPConfig.sharedConfig().endpoints().get(0)).objectForKey("URL");
                resetActiveEndpoint(Uri.parse(feed).buildUpon().appendQueryParameter("code", link.getQueryParameter("code")).build().toString());
                return true;
            }
            case "picker":
                return showFeedPicker();
            case "scrapbook":
                return openScrapbook();
            case "subscribe":
                PPPurchasesManager.sharedManager().buySubscription();
                return true;
            case "settings": {
                Intent settings = new Intent(Application.context(), SettingsViewController.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String index = link.getQueryParameter("index");
                if (index != null) {
                    settings.putExtra(SettingsViewController.MENU_OPTION_INDEX, StringUtils.stringIntegerValue(index));
                }
                Application.context().startActivity(settings);
                return true;
            }
            case "login":
                start(AccountViewController.class, 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * The same as routeInternalAppURL, for the links that reach the app from outside.
     */
    public void handleDeepLink(URL url) {
        routeInternalAppURL(url);
    }

    private static void start(Class<?> screen, int flags) {
        Application.context().startActivity(new Intent(Application.context(), screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags));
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

    public boolean showAccount() {
        return route("pugpig://login");
    }

    public boolean openScrapbook() {
        start(ScrapbookingViewController.class, 0);
        return true;
    }

    /**
     * Leaves the edition being read for the start screen, which shows the newest edition.
     */
    public boolean returnToDocumentPicker() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        start(DocumentViewController.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return true;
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
     * Makes the document the one being read and shows it in the reader, at the page given.
     */
    public void openDocument(Document document, URL page) {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        Intent intent = new Intent(Application.context(), DocumentViewController.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (page != null) {
            intent.putExtra(DocumentViewController.EXTRA_PAGE, page.toString());
        }
        Application.context().startActivity(intent);
    }

    /**
     * Loads the active feed; where nothing is being read, the newest edition becomes the one read,
     * downloaded where it may be, and the reader is told.
     */
    public void loadActiveFeed(boolean openNewest) {
        loadFeed(openNewest, false);
    }

    /**
     * inReader: the edition read afterwards is opened in the reader, which comes to the front.
     */
    private void loadFeed(final boolean openNewest, final boolean inReader) {
        String endpoint = activeEndpoint();
        if (endpoint != null && activeForcedNetworkCountryCode() != null) {
            endpoint = Uri.parse(endpoint).buildUpon().appendQueryParameter("country", activeForcedNetworkCountryCode()).build().toString();
        }
        final URL feed = URLUtils.URLWithString(endpoint);
        if (feed == null) {
            return;
        }
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(feed, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int statusCode, Exception e) {
                setOPDSUpdated(feed, e);
                updateRefreshedAgoLabel();
                autoArchive();
                Document newest = DocumentManager.sharedManager().mostRecentDocument();
                if (openNewest && newest != null && DocumentManager.sharedManager().currentlyReadingDocument() == null) {
                    DocumentManager.sharedManager().setCurrentlyReadingDocument(newest);
                    if (newest.state() == 0 && PPDocumentUtils.canDownloadAutomatically(newest)) {
                        PPDocumentUtils.download(newest, PPDocumentUtils.RequestedBy.System);
                    }
                }
                Document reading = DocumentManager.sharedManager().currentlyReadingDocument();
                if (inReader && reading != null) {
                    openDocument(reading, null);
                }
                NotificationCenter.postNotificationName(CurrentDocumentChangedNotification, reading, null);
            }
        });
    }

    /**
     * The label's text tells how long ago the feed was loaded.
     */
    public void updateRefreshedAgoLabel() {
        long updated = preferences().getLong(OPDS_UPDATED, 0);
        if (refreshedAgoLabel != null && updated > 0) {
            refreshedAgoLabel.setText(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_label_refreshed_ago),
                    DateUtils.getRelativeTimeSpanString(updated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)));
        }
    }

    /**
     * True for a link to open in the browser.
     */
    public boolean promoSlotClick(PromoSlot promo) {
        KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction("promo=" + promo.identifier());
        return true;
    }

    /**
     * A promo's own link (scheme pugpig) is taken as an internal app link.
     */
    public void promoSlotExecute(PromoSlot promo) {
        KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction("promo=" + promo.identifier());
        routeInternalAppURL(promo.link());
    }

    /**
     * The running screen of that class, or null.
     */
    public Object runningActivityOfType(Class<?> type) {
        for (Activity activity : Application.runningActivities()) {
            if (type.isInstance(activity)) {
                return activity;
            }
        }
        return null;
    }

    public void closeApp() {
        Activity top = Application.topActivity();
        if (top != null) {
            top.finishAffinity();
        }
    }

    /**
     * Starts the app again at its start screen.
     */
    public void showSplashScreen() {
        start(DocumentViewController.class, Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Removes every downloaded edition and the dynamic bundle, goes back to the first feed and
     * starts again.
     */
    public void reset() {
        for (Document document : DocumentManager.sharedManager().documents()) {
            document.clearContent();
        }
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        PPDynamicBundleManager.revertToDefaultBundle();
        preferences().edit().remove(ACTIVE_ENDPOINT).remove(OPDS_UPDATED).apply();
        showSplashScreen();
    }
}
