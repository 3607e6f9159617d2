package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reader has bought, subscribed to or logged in to, and what that opens: the app store's
 * single editions and subscriptions, and the publisher's sign-in providers of Config.plist.
 */
public class PPPurchasesManager {
    private static PPPurchasesManager sharedManager;

    public List<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();
    public KGMultipleStoreAuthorisation appStoreSingleAuth = new KGMultipleStoreAuthorisation();
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();

    private PPPurchasesManager() {
        for (Object provider : PPConfig.sharedConfig().listForKey("Pugpig Authorisation Providers")) {
            pugpigAuths.add(new PPPugpigAuthorisation((Dictionary) provider));
        }
    }

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    /**
     * A free edition is always open; one that needs authorisation with its purchase or a
     * subscription.
     */
    public boolean isCurrentlyAuthorisedFor(Document document) {
        return !document.requiresAuthorisation() || hasPurchasedDocument(document) || isSubscriber();
    }

    public boolean hasPurchasedDocument(Document document) {
        return document != null && appStoreSingleAuth.hasPurchased(document.uuid());
    }

    public boolean canBuySingleDocument(Document document) {
        return document != null && document.requiresAuthorisation() && !hasPurchasedDocument(document)
                && appStoreSingleAuth.canBuy(document.uuid());
    }

    public String priceStringForDocument(Document document) {
        return document == null ? null : appStoreSingleAuth.priceString(document.uuid());
    }

    /**
     * A subscription from the app store, or from a sign-in provider.
     */
    public boolean isSubscriber() {
        if (appStoreSubsAuth.isSubscribed()) {
            return true;
        }
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasPurchasedSubscription()) {
                return true;
            }
        }
        return false;
    }

    public boolean canBuySubscription() {
        return !isSubscriber() && !appStoreSubsAuth.availableSubscriptions().isEmpty();
    }

    public void buySubscription() {
        if (canBuySubscription()) {
            appStoreSubsAuth.buy(appStoreSubsAuth.availableSubscriptions().get(0), null);
        }
    }

    public boolean hasPugpigProviders() {
        return !pugpigAuths.isEmpty();
    }

    /**
     * True where a sign-in provider exists that is not logged in.
     */
    public boolean canLogin() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (!auth.hasLoggedIn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The logged-in providers and whether the reader subscribes, or null when nobody is logged in.
     */
    public Dictionary userInfo() {
        ArrayList<String> providers = new ArrayList<>();
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasLoggedIn()) {
                providers.add(auth.name());
            }
        }
        if (providers.isEmpty()) {
            return null;
        }
        Dictionary info = new Dictionary();
        info.setObject(providers, "providers");
        info.setObject(isSubscriber(), "subscriber");
        return info;
    }
}
