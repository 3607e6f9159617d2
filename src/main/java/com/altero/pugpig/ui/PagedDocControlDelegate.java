package com.altero.pugpig.ui;

import java.net.URL;

public interface PagedDocControlDelegate {
    /**
     * A command link of the app's own scheme, tapped in a page.
     */
    void documentDidExecuteCommand(PagedDocControl control, URL url);

    /**
     * Any other link tapped in a page; true when handled.
     */
    boolean documentDidClickLink(PagedDocControl control, URL url);
}
