/*
 * Each named tracking method maps its call to a fixed event name and passes its arguments on as
 * details to track(). A subclass needs to override only track() to receive them all. init()
 * returns the same object, so a provider can be used right where it is made.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;

/**
 * An analytics provider. Every event reaches track(), which a provider overrides to send it on;
 * a provider is made by class name from the "Analytics" settings of Config.plist.
 */
public abstract class KGAnalytics {
    /**
     * Takes the provider's options.
     */
    public KGAnalytics init(Dictionary options) {
        // Returns this so creation and initialisation chain; the base keeps no options.
        return this;
    }

    /**
     * Does nothing here, so a subclass that leaves it alone drops every event.
     */
    protected void track(String event, Object... details) {
    }

    public void trackAutoDownloadFailed(Document document) {
        track("AutoDownloadFailed", document);
    }

    public void trackDownloadFailed(Document document) {
        track("DownloadFailed", document);
    }

    public void trackAutoDownloadStart(Document document) {
        track("AutoDownloadStart", document);
    }

    public void trackDownloadStart(Document document) {
        track("DownloadStart", document);
    }

    public void trackAutoDownloadEnd(Document document) {
        track("AutoDownloadEnd", document);
    }

    public void trackDownloadEnd(Document document) {
        track("DownloadEnd", document);
    }

    /**
     * Details keep this order: product, currency, price, transaction id, provider; subscription
     * purchases use the same order.
     */
    public void trackSingleIssuePurchase(String productId, String currency, double price, String transactionId, String provider) {
        track("SingleIssuePurchase", productId, currency, price, transactionId, provider);
    }

    public void trackSubscriptionPurchase(String productId, String currency, double price, String transactionId, String provider) {
        track("SubscriptionPurchase", productId, currency, price, transactionId, provider);
    }

    public void syncSubscriberState() {
        track("SyncSubscriberState");
    }

    /**
     * The page number is read from the control at the moment of the call.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        track("PageView", document, pageControl.pageNumber());
    }
}
