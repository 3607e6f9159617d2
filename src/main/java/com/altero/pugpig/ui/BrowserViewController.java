/*
 * Shows a web page in a full-size WebView with JavaScript on, and keeps tapped http and https
 * links inside that same view. A URL given before viewDidLoad is held in pendingURL and loaded
 * once the view is built; after that, loadURL goes straight to the WebView. The controller is its
 * own WebView delegate, so load failures and link decisions come back here.
 */
package com.altero.pugpig.ui;

import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

/**
 * A screen showing a web page; links tapped in it open in it.
 */
public class BrowserViewController extends StandardViewController implements WebViewDelegate {
    protected WebView webView;
    private URL pendingURL;

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDelegate(this);
        view().addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Replays a URL that was passed to loadURL before the view existed.
        if (pendingURL != null) {
            loadURL(pendingURL);
        }
    }

    /**
     * Loads the page, or keeps it until the view is there.
     */
    public void loadURL(URL url) {
        // webView stays null until viewDidLoad, so the URL waits; a second early call replaces the
        // first.
        if (webView == null) {
            pendingURL = url;
        } else {
            pendingURL = null;
            webView.loadUrl(url.toString());
        }
    }

    public void setBackgroundColor(int color) {
        view().setBackgroundColor(color);
    }

    @Override
    public void webViewDidFinishLoad(WebView webView) {
    }

    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        PPLog.Log("BrowserViewController: %s", error.getLocalizedMessage());
    }

    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        // Any scheme beginning with http is routed through loadURL, and other schemes are dropped;
        // the method answers false for every request.
        if (request.url.getProtocol().startsWith("http")) {
            loadURL(request.url);
        }
        return false;
    }
}
