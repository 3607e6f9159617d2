/*
 * Stand-in for the app store's billing service, which can't be had here. It lists what is on
 * sale, with prices, from the small catalogue stubs/store-catalogue.properties, but it has never
 * sold anything: isPurchased is always false, and every purchase the app starts ends not
 * completed, answered later on the main thread through the listener, the way a real store answers
 * a purchase the reader cancelled. Purchase and subscription checks stay in force; only a test
 * may put a store that has sold something in its place, by code of its own.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.util.PPLog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AppStore {
    private static AppStore shared = new AppStore();

    private final Properties catalogue = new Properties();

    /**
     * The store's answer to a purchase, with its receipt where it completed.
     */
    public interface PurchaseListener {
        void purchaseFinished(boolean completed, Object receipt);
    }

    protected AppStore() {
        try (Reader in = new InputStreamReader(AppStore.class.getResourceAsStream("store-catalogue.properties"), StandardCharsets.UTF_8)) {
            catalogue.load(in);
        } catch (Exception e) {
            PPLog.Log("AppStore stand-in: no catalogue: %s", e);
        }
    }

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
        String products = catalogue.getProperty("subscriptions", "");
        return products.isEmpty() ? new ArrayList<String>() : Arrays.asList(products.split("\\s*,\\s*"));
    }

    public boolean isOnSale(String productId) {
        return priceString(productId) != null;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    /**
     * The price as the store shows it, or null where the store does not sell the product.
     */
    public String priceString(String productId) {
        return catalogue.getProperty(productId + ".price");
    }

    public String priceCurrency(String productId) {
        return catalogue.getProperty(productId + ".currency");
    }

    public double priceValue(String productId) {
        return Double.parseDouble(catalogue.getProperty(productId + ".value", "0"));
    }

    public String transactionId(Object receipt) {
        return receipt == null ? null : receipt.toString();
    }

    /**
     * Starts a purchase, which ends not completed.
     */
    public void purchase(String productId, final PurchaseListener listener) {
        PPLog.Log("AppStore stand-in: purchase of %s started; it ends not completed", productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.purchaseFinished(false, null);
            }
        });
    }
}
