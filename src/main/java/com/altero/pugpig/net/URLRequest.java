package com.altero.pugpig.net;

import java.net.URL;

/**
 * A request for a URL, such as a link tapped in a page.
 */
public class URLRequest {
    public final URL url;

    public URLRequest(URL url) {
        this.url = url;
    }
}
