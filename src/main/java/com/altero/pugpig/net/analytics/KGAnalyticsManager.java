/*
 * Builds one composite provider from the config's analytics dictionary and sends every event
 * through it. The public methods either call a named method of KGAnalytics or call track() with
 * their own event name. The composite then forwards the name and details to each provider it
 * holds. The providers are made once, in the private constructor, which runs on the first
 * sharedInstance() call. The same composite is then handed to KGAnalyticsHelper, so the helper's
 * events reach the same providers.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

/**
 * The app's analytics: each event goes to every provider that Config.plist names under
 * "Analytics" (class name to options). Its creation also creates the KGAnalyticsHelper that
 * follows downloads and purchases.
 */
public class KGAnalyticsManager {
    /**
     * Made lazily; only sharedInstance() assigns it.
     */
    private static KGAnalyticsManager sharedInstance;

    private final Providers providers = new Providers();

    /**
     * Hands every event to each provider.
     */
    private static class Providers extends KGAnalytics {
        /**
         * Filled only by the manager's constructor, before the composite is handed out.
         */
        final ArrayList<KGAnalytics> all = new ArrayList<>();

        @Override
        protected void track(String event, Object... details) {
            // Forwards in list order, which is the order allKeys() gave; with no providers an
            // event is simply dropped.
            for (KGAnalytics provider : all) {
                provider.track(event, details);
            }
        }
    }

    private KGAnalyticsManager() {
        Dictionary analytics = PPConfig.sharedConfig().analyticsDictionary();
        for (String className : analytics.allKeys()) {
            Object options = analytics.objectForKey(className);
            // Options that are null or not a Dictionary are replaced by an empty Dictionary.
            KGAnalytics provider = KGAnalyticsHelper.customAnalyticsClass(className, options instanceof Dictionary ? (Dictionary) options : new Dictionary());
            // A class name that yields no provider is skipped, so one bad entry leaves the others
            // working.
            if (provider != null) {
                providers.all.add(provider);
            }
        }
        // Called after the loop so the helper gets the list already filled.
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(providers);
    }

    /**
     * Synchronized, so two threads asking at once still get one manager and each provider is made
     * once.
     */
    public static synchronized KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KGAnalyticsManager();
        }
        return sharedInstance;
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        providers.setPageViewInPageControl(pageControl, document);
    }

    public void setScreen(String screenName) {
        providers.track("Screen", screenName);
    }

    public void setScreenDocumentNavigator(Document document) {
        providers.track("ScreenDocumentNavigator", document);
    }

    public void setScreenDocumentSynopsis(Document document) {
        providers.track("ScreenDocumentSynopsis", document);
    }

    public void setScreenFeedPicker() {
        providers.track("ScreenFeedPicker");
    }

    public void setScreenSlideshow(int position) {
        providers.track("ScreenSlideshow", position);
    }

    public void trackAddToScrapbook(Scrapbook scrapbook) {
        // Sends the scrapbook's page count, not the scrapbook, e.g. 3 for a scrapbook holding
        // three pages.
        providers.track("AddToScrapbook", scrapbook.dataSource().numberOfPages());
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        providers.track("RemoveFromScrapbook", scrapbook.dataSource().numberOfPages());
    }

    public void trackSearchPerformed(SearchControl search) {
        providers.track("SearchPerformed", search.searchTerm());
    }

    public void trackArchive(Document document) {
        providers.track("Archive", document);
    }

    public void trackBackgroundDownloadDeferred() {
        providers.track("BackgroundDownloadDeferred");
    }

    public void trackBackgroundPushFailed(String reason) {
        providers.track("BackgroundPushFailed", reason);
    }

    public void trackBuyAction(Document document) {
        providers.track("BuyAction", document);
    }

    public void trackCustomHTMLInteraction(String query) {
        providers.track("CustomHTMLInteraction", query);
    }

    public void trackDeveloperEvent(String event) {
        // Developer events are also written to the log, then sent like any other.
        PPLog.Log("Developer event: %s", event);
        providers.track("DeveloperEvent", event);
    }

    public void trackDownloadAction(Document document) {
        providers.track("DownloadAction", document);
    }

    public void trackDownloadCancelled(Document document) {
        providers.track("DownloadCancelled", document);
    }

    public void trackFullScreenImage(String imageName) {
        providers.track("FullScreenImage", imageName);
    }

    public void trackLogin() {
        providers.track("Login");
    }

    public void trackLogout() {
        providers.track("Logout");
    }

    public void trackLoginFailedWithError(AuthError error) {
        // Only the numeric code is sent, e.g. -9 when login was tried with no network.
        providers.track("LoginFailed", error.code());
    }

    public void trackPreviewAction(Document document) {
        providers.track("PreviewAction", document);
    }

    public void trackSearchOpened() {
        providers.track("SearchOpened");
    }

    public void trackShareOpened() {
        providers.track("ShareOpened");
    }

    public void trackSoundPlayerOpened() {
        providers.track("SoundPlayerOpened");
    }

    public void trackSoundStarted(String title) {
        providers.track("SoundStarted", title);
    }

    public void trackSoundStopped(String title) {
        providers.track("SoundStopped", title);
    }

    public void trackTableOfContentsHidden(boolean hidden) {
        providers.track("TableOfContentsHidden", hidden);
    }

    public void trackTableOfContentsItemClicked() {
        providers.track("TableOfContentsItemClicked");
    }

    public void trackUpdateAction(Document document) {
        providers.track("UpdateAction", document);
    }
}
