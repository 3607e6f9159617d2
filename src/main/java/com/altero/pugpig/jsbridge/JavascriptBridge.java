package com.altero.pugpig.jsbridge;

import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The page commands (pugpig://...) that neither the reader nor the app's routes take:
 * "log?message=..." writes to the app's log, "openurl?url=..." opens the address in the browser.
 */
public class JavascriptBridge {
    private static JavascriptBridge sharedBridge;

    public static synchronized JavascriptBridge sharedBridge() {
        if (sharedBridge == null) {
            sharedBridge = new JavascriptBridge();
        }
        return sharedBridge;
    }

    public void didExecuteCommand(PagedDocControl control, URL command) {
        Uri uri = Uri.parse(command.toString());
        String host = uri.getHost() == null ? "" : uri.getHost();
        switch (host) {
            case "log":
                PPLog.Log("Page: %s", uri.getQueryParameter("message"));
                break;
            case "openurl":
                URL url = URLUtils.URLWithString(uri.getQueryParameter("url"));
                if (url != null) {
                    PPBrowserHelper.openURL(url);
                }
                break;
            default:
                PPLog.Log("JavascriptBridge: unknown command %s", command);
        }
    }
}
