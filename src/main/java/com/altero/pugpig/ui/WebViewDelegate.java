package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

/**
 * Told of a page's loading and of the links tapped in it.
 */
public interface WebViewDelegate {
    void webViewDidFinishLoad(WebView webView);

    void webViewDidFailLoadWithError(WebView webView, Exception error);

    /**
     * A link tapped in the page; the page itself does not follow it.
     */
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);
}
