package com.altero.pugpig.net.auth;

import stubs.AppStore;

/**
 * Single editions bought in the app store; an edition's product is its uuid.
 */
public class KGMultipleStoreAuthorisation extends Authorisation {
    @Override
    public String name() {
        return "AppStore";
    }

    public boolean canBuy(String productId) {
        return AppStore.shared().isOnSale(productId);
    }

    public boolean hasPurchased(String productId) {
        return AppStore.shared().isPurchased(productId);
    }

    public void buy(String productId) {
        AppStore.shared().purchase(productId);
    }

    public String priceString(String productId) {
        return AppStore.shared().priceString(productId);
    }

    public String getPriceCurrency(String productId) {
        return AppStore.shared().priceCurrency(productId);
    }

    public double getPriceValue(String productId) {
        return AppStore.shared().priceValue(productId);
    }

    public String getTransactionId(Object extra) {
        return AppStore.shared().transactionId(extra);
    }
}
