package com.altero.pugpig.util;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StringUtils {
    /**
     * Strings by resource name that replace the built-in ones (a dynamic bundle sets them).
     */
    public static Map<String, String> localizedOverrides;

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
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        return data == null ? null : new StringBuilder(new String(data, StandardCharsets.UTF_8));
    }

    public static Size stringSizeWithLabel(CharSequence text, Label label, Size maxSize) {
        return stringSizeWithPaint(text, label.getPaint(), maxSize, label.getMaxLines(), label.getIncludeFontPadding());
    }

    public static Size stringSizeWithPaint(CharSequence text, Paint paint, Size maxSize) {
        return stringSizeWithPaint(text, paint, maxSize, Integer.MAX_VALUE, false);
    }

    /**
     * The size of the text wrapped to the width, in at most that many lines, within maxSize; the
     * width is rounded up to whole pixels, and the font's padding is counted where the view shows
     * it, so that a frame of that size holds the text.
     */
    static Size stringSizeWithPaint(CharSequence text, Paint paint, Size maxSize, int maxLines, boolean includeFontPadding) {
        int width = Math.max(1, (int) maxSize.width);
        StaticLayout layout = new StaticLayout(text, new TextPaint(paint), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, includeFontPadding);
        int lines = Math.min(layout.getLineCount(), Math.max(1, maxLines));
        float lineWidth = 0;
        for (int i = 0; i < lines; i++) {
            lineWidth = Math.max(lineWidth, layout.getLineWidth(i));
        }
        return new Size(Math.min((float) Math.ceil(lineWidth), maxSize.width), Math.min(layout.getLineBottom(lines - 1), maxSize.height));
    }
}
