/*
 * Shows a settings page by building an HTML file name from the item id, preferring a copy in the
 * dynamic bundle over the packaged asset, then reading the file, styling it with the current theme
 * and loading it into a transparent WebView. Link taps go to PPBrowserHelper, and its result
 * decides whether the WebView still loads the link itself. When the fragment's view is destroyed,
 * the WebView is blanked, detached and destroyed.
 */
package com.altero.pugpig.products.settings.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A fragment that displays the styled HTML asset named by the settings item id.
 */
public class SettingsWebContentFragment extends BaseFragment {

    private WebView webView;

    private void cleanUpWebView() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.destroy();
            // Clearing the field makes a repeated cleanup call do nothing.
            webView = null;
        }
    }

    private void loadWebView(View parent, final String url) {
        webView = parent.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true tells the WebView not to load the link itself; a URL that fails to
            // parse is logged and returns false, so the WebView loads it.
            private boolean handleUrl(String url) {
                try {
                    return PPBrowserHelper.openURL(new URL(url));
                } catch (MalformedURLException e) {
                    PPLog.Log("ERROR! Invalid URL - %s", url);
                    return false;
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only handle via the old method below N; from N on the request-based method handles it
                return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) &&
                        handleUrl(url);
            }
        });

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            PPTheme theme = PPTheme.currentTheme();
            URL pageURL = new URL(url);
            final String urlString = pageURL.toString();

            // A null result means the file could not be read; the page then shows an inline
            // message naming the URL instead of styled content.
            StringBuilder html = StringUtils.mutableStringWithContentsOfURL(pageURL);
            StringBuilder styledHtml = (html != null) ? theme.styleHtmlString(html, "Settings") :
                            new StringBuilder(PPStringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", url));

            // The page's own URL is the base, so relative links and images in the HTML resolve
            // against its folder; the null MIME type and encoding leave the WebView defaults.
            webView.loadDataWithBaseURL(urlString, styledHtml.toString(), null, null, null);

        } catch (MalformedURLException e) {
            // On a malformed URL the view stays empty apart from this log entry.
            PPLog.Log("ERROR: Settings url malformed: %s", url);
        }
    }

    @Override
    protected ViewGroup init(LayoutInflater inflator, ViewGroup parent) {

        // For example, the id "faq" gives "faq_0.html" and "faq_x_2" gives "faq_2.html"; a
        // non-numeric third part makes valueOf throw NumberFormatException.
        String ident = "";
        int index = 0;

        // The item id is split on '_': the first part names the page, the third part is its index
        String[] parts = mItemId.split("_");
        if (parts.length > 2) {
            index = Integer.valueOf(parts[2]);
        }
        if (parts.length > 0) {
            ident = parts[0];
        }

        ViewGroup body = (ViewGroup)inflator.inflate(R.layout.settings_webcontent, parent, false);
        String path = PPStringUtils.machineFormat("%s_%d.html", ident, index);
        
        // A null path means the bundle has no copy, so the packaged asset under android_asset is
        // used instead.
        String webContentPath = PPDynamicBundleManager.pathForResource("assets/" + path);
        if (webContentPath != null) {
            loadWebView( body, "file://" + webContentPath);
        }
        else {
            loadWebView( body, "file:///android_asset/" + path);
        }

        return body;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Tear down the web view along with the fragment's view
        cleanUpWebView();
    }
}
