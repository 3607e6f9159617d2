package com.altero.pugpig.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLs from strings, null for bad input. Schemes java.net.URL doesn't know, such as the app's
 * own, are accepted with a handler that opens no connection.
 */
public class URLUtils {
    private static final URLStreamHandler UNCONNECTED = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("No connection for " + url);
        }
    };

    public static URL URLWithString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            if (string.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                try {
                    return new URL(null, string, UNCONNECTED);
                } catch (MalformedURLException ignored) {
                    // falls through to null
                }
            }
            return null;
        }
    }

    public static URL URLWithString(String relative, URL base) {
        if (relative == null) {
            return null;
        }
        try {
            return new URL(base, relative);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String URLLastPathComponent(URL url) {
        return StringUtils.stringLastPathComponent(url.getPath());
    }
}
