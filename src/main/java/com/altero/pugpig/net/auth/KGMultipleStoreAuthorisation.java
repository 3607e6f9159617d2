package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.RunnableWith;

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

    /**
     * Starts the store's purchase; a completed one is posted as this provider's change, and the
     * completion, where there is one, gets whether it completed.
     */
    public void buy(final String productId, final RunnableWith<Boolean> completion) {
        AppStore.shared().purchase(productId, new AppStore.PurchaseListener() {
            @Override
            public void purchaseFinished(boolean completed, Object receipt) {
                if (completed) {
                    postChange(purchaseType(), productId, receipt);
                }
                if (completion != null) {
                    completion.run(completed);
                }
            }
        });
    }

    protected ChangeType purchaseType() {
        return ChangeType.purchase;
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
