package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

/**
 * The page commands (pugpig://...) that neither the reader nor the app's routes take: each is
 * logged as unknown.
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
        PPLog.Log("JavascriptBridge: unknown command %s", command);
    }
}
