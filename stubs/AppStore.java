/*
 * Stand-in for the app store's billing service, which can't be had here. It answers as a store
 * where nothing has been bought: it offers no products, knows no prices, and a purchase never
 * completes. Purchase and subscription checks stay in force; only a test may put a store that
 * has sold something in its place, by code of its own.
 */
package stubs;

import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;
import java.util.List;

public class AppStore {
    private static AppStore shared = new AppStore();

    public static AppStore shared() {
        return shared;
    }

    protected static void setShared(AppStore store) {
        shared = store;
    }

    /**
     * The subscription products on sale.
     */
    public List<String> subscriptionProducts() {
        return new ArrayList<>();
    }

    public boolean isOnSale(String productId) {
        return false;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    /**
     * The price as the store shows it, or null where the store knows none.
     */
    public String priceString(String productId) {
        return null;
    }

    public String priceCurrency(String productId) {
        return null;
    }

    public double priceValue(String productId) {
        return 0;
    }

    public String transactionId(Object receipt) {
        return receipt == null ? null : receipt.toString();
    }

    /**
     * Starts a purchase that never completes.
     */
    public void purchase(String productId) {
        PPLog.Log("AppStore stand-in: purchase of %s started; it will not complete", productId);
    }
}
