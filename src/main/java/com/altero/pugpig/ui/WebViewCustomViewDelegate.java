package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen view, such as a playing video, and takes it away again.
 */
public interface WebViewCustomViewDelegate {
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
