/*
 * Resolves string resources and shows them in text views, as HTML where the text holds tags. A map
 * of overrides in StringUtils, keyed by resource entry name, wins over the packaged text. Id
 * lookups go through the id's entry name, so the same map serves lookups by id and by name. It
 * also formats with a fixed or a user locale, parses semicolon-separated property strings, trims
 * paths and measures text.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.Locale;

public class PPStringUtils {
    private static Resources resources() {
        return Application.context().getResources();
    }

    /**
     * The string, or the dynamic bundle's override of it; "" for an unknown id.
     */
    public static String get(int stringResId) {
        // getCharSequence gives null for an unknown id, which becomes "" here.
        CharSequence text = getCharSequence(stringResId);
        return text == null ? "" : text.toString();
    }

    private static boolean overridden(String name) {
        // The map is null until something assigns it, so both checks are needed.
        return StringUtils.localizedOverrides != null && StringUtils.localizedOverrides.containsKey(name);
    }

    public static CharSequence getCharSequence(int stringResId) {
        try {
            // stringName also throws NotFoundException for an unknown id, which lands in the catch
            // below and gives null.
            String name = stringName(stringResId);
            if (overridden(name)) {
                return StringUtils.localizedOverrides.get(name);
            }
            return resources().getText(stringResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static String machineFormat(String format, Object... args) {
        // Locale.US keeps digits and decimal points fixed for text that code reads, such as the
        // CSS colours built in Search. userFormat uses the device locale for display.
        return String.format(Locale.US, format, args);
    }

    public static String userFormat(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Parses "key: value; flag; ..." into lower-case keys; a flag maps to "".
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String properties) {
        Dictionary dict = new Dictionary();
        for (String part : properties.split(";")) {
            int colon = part.indexOf(':');
            String key = (colon < 0 ? part : part.substring(0, colon)).trim().toLowerCase(Locale.US);
            if (!key.isEmpty()) {
                dict.setObject(colon < 0 ? "" : part.substring(colon + 1).trim(), key);
            }
        }
        return dict;
    }

    public static String stringByRemovingFileExtension(String string) {
        int dot = string.lastIndexOf('.');
        // A dot counts only after the last slash, so "dir.v2/file" stays whole while
        // "dir/file.html" becomes "dir/file". With no dot, -1 is not greater than -1 and the
        // string is returned unchanged.
        return dot > string.lastIndexOf('/') ? string.substring(0, dot) : string;
    }

    public static String removeUnwantedLeadingSlashes(String path) {
        // Only a leading run of two or more slashes collapses to one: "//a//b" becomes "/a//b".
        return path.replaceFirst("^/{2,}", "/");
    }

    public static String stringName(int stringResId) {
        return resources().getResourceEntryName(stringResId);
    }

    public static Size stringSizeWithLabel(CharSequence text, Label label, Size maxSize) {
        return StringUtils.stringSizeWithLabel(text, label, maxSize);
    }

    public static Size stringSizeWithFont(CharSequence text, Font font, Size maxSize) {
        Paint paint = new Paint();
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);
        // Measured with no line limit and without font padding.
        return StringUtils.stringSizeWithPaint(text, paint, maxSize);
    }

    /**
     * Shows the string's HTML in the view.
     */
    public static void setHTML(int stringResId, TextView view) {
        // This always parses as HTML, even without tags, so line breaks in plain text collapse to
        // spaces. The setHTML(TextView, String) overload does not.
        view.setText(Html.fromHtml(get(stringResId)));
    }

    public static void setHTML(TextView view, String html) {
        view.setText(processIfHTML(html));
    }

    public static void setTextView(int stringResId, View view) {
        ((TextView) view).setText(getCharSequence(stringResId));
    }

    /**
     * The string of that resource name, the dynamic bundle's first; null where there is none.
     */
    public static CharSequence getLocalizedCharSequence(String resourceName) {
        if (overridden(resourceName)) {
            return StringUtils.localizedOverrides.get(resourceName);
        }
        // getIdentifier returns 0 when the app's package has no string of that name, which becomes
        // null.
        int id = resources().getIdentifier(resourceName, "string", Application.context().getPackageName());
        return id == 0 ? null : resources().getText(id);
    }

    public static CharSequence getLocalizedCharSequence(String resourceName, String fallback) {
        CharSequence text = getLocalizedCharSequence(resourceName);
        return text == null ? fallback : text;
    }

    /**
     * The string named like the resource with "_index" after it, or null.
     */
    public static String getLocalizedStringIndexed(int stringResId, int index) {
        // Example: for a resource named "tip" and index 2 this looks up "tip_2", the override map
        // first.
        CharSequence text = getLocalizedCharSequence(stringName(stringResId) + "_" + index);
        return text == null ? null : text.toString();
    }

    /**
     * Shows the named string, as HTML where it is; the view is returned.
     */
    public static TextView setLocalizedHTML(String resourceName, TextView view) {
        return setLocalizedHTML(getLocalizedCharSequence(resourceName, ""), view);
    }

    /**
     * Shows text that is already localised, as HTML where it is.
     */
    public static TextView setLocalizedHTML(CharSequence text, TextView view) {
        // text must not be null; the name-based overload passes "" when nothing is found.
        setHTML(view, text.toString());
        return view;
    }

    /**
     * Text with tags is read as HTML.
     */
    public static CharSequence processIfHTML(String text) {
        // (?s) lets the pattern cross newlines. A '<' followed by a letter or slash and closed by
        // '>' counts as a tag, so "a < b > c" stays plain while "a <b>c</b>" is parsed.
        return text != null && text.matches("(?s).*<[a-zA-Z/][^>]*>.*") ? Html.fromHtml(text) : text;
    }

    /**
     * "1 day", "7 days".
     */
    public static String getDurationString(long millis) {
        // Counts whole days only, rounded down: 36 hours gives 1 and under a day gives 0. The
        // count picks the plural form and also fills in the number.
        long days = millis / (24L * 3600000L);
        return resources().getQuantityString(R.plurals.pugpig_duration_days, (int) days, (int) days);
    }
}
