/*
 * Reads the app's settings once from the Config.plist asset and answers typed questions about
 * them, along with version strings for the app, Android and the WebView. sharedConfig builds the
 * single instance lazily under a lock. loadPlist prefers a copy in the active dynamic bundle over
 * the packaged asset, and falls back to an empty Dictionary. Most getters look a key up in that
 * Dictionary and return a default when the value is missing or of the wrong type.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, read from the Config.plist asset.
 */
public class PPConfig {
    /**
     * The same name is looked up under the dynamic bundle's assets folder and in the packaged
     * assets.
     */
    static final String CONFIG_ASSET = "Config.plist";
    private static final String DEFAULT_DEBUG_EMAIL = "support@example.com";

    /**
     * Built on the first call to sharedConfig and never replaced, so later changes to the asset
     * are not read.
     */
    private static PPConfig sharedConfig;

    private final Dictionary config;

    private PPConfig(Dictionary config) {
        this.config = config;
    }

    /**
     * synchronized so that two threads arriving at first use cannot build two instances.
     */
    public static synchronized PPConfig sharedConfig() {
        if (sharedConfig == null) {
            sharedConfig = new PPConfig(loadPlist(CONFIG_ASSET));
        }
        return sharedConfig;
    }

    /**
     * The plist asset as a Dictionary, the active dynamic bundle's copy first; empty where it is
     * missing or unreadable.
     */
    static Dictionary loadPlist(String assetName) {
        // A non-null path means the dynamic bundle has its own copy, which wins over the packaged
        // one.
        String bundled = PPDynamicBundleManager.pathForResource("assets/" + assetName);
        try {
            Object plist = PropertyList.withContentsOfURL(URLUtils.URLWithString(
                    bundled != null ? "file://" + bundled : "file:///android_asset/" + assetName));
            // A plist whose root is not a Dictionary, like any read error, ends in the empty
            // Dictionary below.
            if (plist instanceof Dictionary) {
                return (Dictionary) plist;
            }
        } catch (Exception e) {
            PPLog.Log("PPConfig: cannot read %s: %s", assetName, e);
        }
        return new Dictionary();
    }

    /**
     * A failed lookup returns a blank PackageInfo, whose versionName is null and versionCode 0, so
     * callers need no error handling.
     */
    private static PackageInfo packageInfo() {
        Context context = Application.context();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return new PackageInfo();
        }
    }

    /**
     * The version name, with the version code in brackets when asked.
     */
    public static String appVersionName(boolean withVersionCode) {
        PackageInfo info = packageInfo();
        String name = info.versionName == null ? "" : info.versionName;
        // For example, name 3.2 and code 41 give "3.2 (41)"; a missing name gives " (41)".
        return withVersionCode ? name + " (" + info.versionCode + ")" : name;
    }

    /**
     * The application id followed by its version name.
     */
    public static String appVersionExpanded(boolean withVersionCode) {
        return Application.context().getPackageName() + " " + appVersionName(withVersionCode);
    }

    public static String androidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String webViewVersion() {
        // getCurrentWebViewPackage exists only from API 26; before that, or when it returns null,
        // the text says unknown.
        PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        return webView == null ? "WebView unknown" : "WebView " + webView.versionName;
    }

    private boolean flag(String key) {
        Object value = config.objectForKey(key);
        // Only a real Boolean true counts; a missing key, a string or a number all read as false.
        return value instanceof Boolean && (Boolean) value;
    }

    public String stringForKey(String key) {
        Object value = config.objectForKey(key);
        // Values of other types, such as numbers, read as null rather than being converted.
        return value instanceof String ? (String) value : null;
    }

    public String storeName() {
        String store = stringForKey("Store Name");
        // Falls back to "google" when the key is missing or is not a string.
        return store == null ? "google" : store;
    }

    public boolean enableCanZoomPages() {
        return flag("Enable Can Zoom Pages");
    }

    public boolean enableDocPicker() {
        return flag("Enable Doc Picker");
    }

    public boolean enableAutoOpenToC() {
        return flag("Enable Auto Open ToC");
    }

    public boolean enableSearch() {
        return flag("Enable Search");
    }

    public boolean enableNightMode() {
        return flag("Enable Night Mode");
    }

    public boolean enableTextResize() {
        return flag("Enable Text Resize");
    }

    public boolean enableWishlist() {
        return flag("Enable Wishlist");
    }

    public boolean enableDownloadNotifications() {
        return flag("Enable Download Notifications");
    }

    public boolean enableReset() {
        return flag("Enable Reset");
    }

    /**
     * "Toolbar Visibility" names one of the PPToolbarVisibility values; Auto where it does not.
     */
    public PPToolbarVisibility toolbarVisibility() {
        // The name must match an enum constant exactly, case included; a missing key also ends in
        // Auto.
        for (PPToolbarVisibility visibility : PPToolbarVisibility.values()) {
            if (visibility.name().equals(stringForKey("Toolbar Visibility"))) {
                return visibility;
            }
        }
        return PPToolbarVisibility.Auto;
    }

    /**
     * The page font sizes offered; one size where none are set.
     */
    public List fontSizes() {
        Object sizes = config.objectForKey("Font Sizes");
        // An empty list counts as unset, so callers always get at least one size, 100 by default.
        if (sizes instanceof ArrayList && !((ArrayList) sizes).isEmpty()) {
            return (ArrayList) sizes;
        }
        ArrayList<Integer> single = new ArrayList<>();
        single.add(100);
        return single;
    }

    public Dictionary tocProviders() {
        // Unlike the list getters, a missing key returns null here.
        return (Dictionary) config.objectForKey("ToC Providers");
    }

    /**
     * The OPDS feeds, each with a "Name" and a "URL"; empty where none are set.
     */
    public ArrayList endpoints() {
        return listForKey("OPDS Feeds");
    }

    /**
     * The list under the key, empty where there is none.
     */
    public ArrayList listForKey(String key) {
        Object list = config.objectForKey(key);
        // A value of another type, such as a Dictionary, also yields a new empty list.
        return list instanceof ArrayList ? (ArrayList) list : new ArrayList();
    }

    public ArrayList<Dictionary> accountProviders() {
        // A missing key returns null here rather than an empty list.
        return (ArrayList<Dictionary>) config.objectForKey("Account Providers");
    }

    public ArrayList<Dictionary> settingsProviders() {
        return (ArrayList<Dictionary>) config.objectForKey("Settings Providers");
    }

    public Dictionary analyticsDictionary() {
        Object analytics = config.objectForKey("Analytics");
        return analytics instanceof Dictionary ? (Dictionary) analytics : new Dictionary();
    }

    /**
     * The auto-archive choices in days, null where none are set.
     */
    public int[] autoArchiveDurations() {
        // Each element must be a Number and is truncated to int, so 7.5 gives 7.
        Object durations = config.objectForKey("Auto Archive Durations");
        if (!(durations instanceof ArrayList)) {
            return null;
        }
        ArrayList list = (ArrayList) durations;
        int[] days = new int[list.size()];
        for (int i = 0; i < days.length; i++) {
            days[i] = ((Number) list.get(i)).intValue();
        }
        return days;
    }

    public String debugLogEmailAddress() {
        // Uses the built-in address when the key is missing or empty.
        return hasCustomDebugLogEmailAddress() ? stringForKey("Debug Log Email Address") : DEFAULT_DEBUG_EMAIL;
    }

    public boolean hasCustomDebugLogEmailAddress() {
        String address = stringForKey("Debug Log Email Address");
        // An empty string counts as not set.
        return address != null && !address.isEmpty();
    }

    public boolean hidePoweredByPugpig() {
        return flag("Hide Powered By Pugpig");
    }
}
