package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class StringUtils {
    /**
     * Strings by resource name that replace the built-in ones (a dynamic bundle sets them).
     */
    public static Map<String, String> localizedOverrides;

    private static final String ASSET_PREFIX = "/android_asset/";

    public static String stringByAppendingPathComponent(String path, String component) {
        if (path.isEmpty()) {
            return component;
        }
        boolean slash = path.endsWith("/");
        boolean leading = component.startsWith("/");
        if (slash && leading) {
            return path + component.substring(1);
        }
        return slash || leading ? path + component : path + "/" + component;
    }

    public static String stringByAppendingPathExtension(String path, String extension) {
        return path + "." + extension;
    }

    public static String stringLastPathComponent(String path) {
        String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public static String stringByDeletingLastPathComponent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : slash == 0 ? "/" : path.substring(0, slash);
    }

    public static String stringWithData(byte[] data, String charsetName) {
        return data == null ? null : new String(data, Charset.forName(charsetName));
    }

    /**
     * The number at the start of the string, 0 where there is none.
     */
    public static float stringFloatValue(String string) {
        if (string == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)").matcher(string);
        return m.find() ? Float.parseFloat(m.group().trim()) : 0;
    }

    public static int stringIntegerValue(String string) {
        return (int) stringFloatValue(string);
    }

    /**
     * The text at the URL, reading file:///android_asset/ URLs from the assets; null on failure.
     */
    public static StringBuilder mutableStringWithContentsOfURL(URL url) {
        try {
            byte[] data;
            if ("file".equals(url.getProtocol()) && url.getPath().startsWith(ASSET_PREFIX)) {
                try (InputStream in = Application.assets().open(url.getPath().substring(ASSET_PREFIX.length()))) {
                    data = DataUtils.readAll(in);
                }
            } else {
                data = DataUtils.dataWithContentsOfURL(url);
            }
            return data == null ? null : new StringBuilder(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
