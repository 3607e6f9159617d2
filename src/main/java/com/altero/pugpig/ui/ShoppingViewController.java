/*
 * Finds an edition's product-list link, prefetches that list into a shared on-disk cache, and
 * loads it into the inherited browser when the view loads. Requests from the page are checked
 * before loading. An add-to-wishlist link has its query values turned into a wishlist item and is
 * never loaded itself. Every other request goes through the browser's usual handling.
 */
package com.altero.pugpig.ui;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * An edition's product list, the page its "http://schema.pugpig.com/products" link names. The page
 * adds a product to the wishlist with pugpig://addtowishlist?id=...&title=...&price=...&url=...
 */
public class ShoppingViewController extends BrowserViewController {
    private static final String PRODUCTS_REL = "http://schema.pugpig.com/products";
    /**
     * Shared by all controllers; it is created by the first refresh that finds a product link.
     */
    private static FileURLCache productCache;

    private URL productURL;

    public static URL productURLFromDocument(Document document) {
        // Returns the href of the first link whose rel matches, or null when none does. Each link
        // is cast to a Dictionary holding a URL under href.
        for (Object link : document.links()) {
            if (PRODUCTS_REL.equals(((Dictionary) link).objectForKey("rel"))) {
                return (URL) ((Dictionary) link).objectForKey("href");
            }
        }
        return null;
    }

    /**
     * Fetches the edition's product list again into the product cache.
     */
    public static void refreshProductsForDocument(Document document) {
        URL url = productURLFromDocument(document);
        if (url == null) {
            return;
        }
        if (productCache == null) {
            productCache = (FileURLCache) new FileURLCache().initWithPath(
                    StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGProducts"));
        }
        productCache.downloadURL(url, null);
    }

    public Object initWithDocument(Document document, URL productURL, URL commandURL) {
        this.productURL = productURL;
        return this;
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        if (productURL != null) {
            loadURL(productURL);
        }
    }

    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        // Both scheme and host must match exactly. Each of the four keys is read from the query,
        // and a missing one gives null. An item without an id is skipped, and the request is
        // refused either way.
        if ("pugpig".equals(request.url.getProtocol()) && "addtowishlist".equals(request.url.getHost())) {
            Uri command = Uri.parse(request.url.toString());
            Dictionary item = new Dictionary();
            for (String key : new String[]{"id", "title", "price", "url"}) {
                item.setObject(command.getQueryParameter(key), key);
            }
            if (item.objectForKey("id") != null) {
                WishlistManager.sharedManager().addItem(item);
            }
            return false;
        }
        return super.webViewShouldStartLoadWithRequest(webView, request, navigationType);
    }
}
