/*
 * Same purchase flow as single editions, but a finished purchase posts a subscribe change.
 */
package com.altero.pugpig.net.auth;

import stubs.AppStore;

import java.util.List;

/**
 * Subscriptions bought in the app store.
 */
public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {
    public List<String> availableSubscriptions() {
        return AppStore.shared().subscriptionProducts();
    }

    @Override
    protected ChangeType purchaseType() {
        return ChangeType.subscribe;
    }

    /**
     * True while any subscription product is held.
     */
    public boolean isSubscribed() {
        // Stops at the first held product; an empty list means not subscribed.
        for (String product : availableSubscriptions()) {
            if (hasPurchased(product)) {
                return true;
            }
        }
        return false;
    }
}
