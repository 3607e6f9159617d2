package com.altero.pugpig.net;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;

/**
 * Serves the pages' requests from the local caches where a copy exists.
 */
public class PugpigURLCacheProtocol {
    public static boolean canInitWithURL(URL url) {
        return url != null && FileURLCache.cacheHoldingURL(url) != null;
    }

    /**
     * The cached copy, or null to let the request go to the network.
     */
    public static WebResourceResponse responseForURL(URL url) {
        FileURLCache cache = FileURLCache.cacheHoldingURL(url);
        if (cache == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8",
                    new FileInputStream(cache.filePathForURL(url)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
