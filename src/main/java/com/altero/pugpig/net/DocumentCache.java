package com.altero.pugpig.net;

import java.net.URL;

/**
 * Local copies of remote files.
 */
public interface DocumentCache {
    /**
     * The file: URL of the local copy of a remote URL.
     */
    URL cacheURLForURL(URL remote);
}
