/*
 * Manages remotely published configuration bundles that override the app's built-in Config.plist,
 * Theme.plist and strings.xml. loadDynamicBundle creates the shared instance, reads the persisted
 * active version and applies that bundle's strings. updateBundle fetches a properties JSON from
 * the configured domain, picks a version and downloads, unzips and validates that version's
 * config.zip into a versioned directory. Installed updates are only recorded as active and take
 * effect on a later apply or restart. A lock-guarded isUpdatingBundle flag keeps one update
 * running at a time, and both download callbacks clear it when they finish.
 */
package com.altero.pugpig.net;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class PPDynamicBundleManager {
    /**
     * Shared instance that every static method dereferences, so loadDynamicBundle must run before
     * any other static call.
     */
    private static PPDynamicBundleManager PPSharedDynamicBundleManager = null;

    private static final String STRINGS_XML_PATH = "res/values/strings.xml";
    private static final String CONFIG_PLIST_PATH = "assets/Config.plist";
    private static final String THEME_PLIST_PATH = "assets/Theme.plist";

    private PPFileURLCache cache;
    /**
     * Version whose directory should be used, persisted in the bundleconfig file; 0 means the
     * built-in defaults.
     */
    private long activeBundleVersion;
    /**
     * Version whose strings have been applied in this process; starts at 0 for each new instance.
     */
    private long loadedBundleVersion;
    private boolean previewMode = false;
    private boolean isUpdatingBundle = false;
    private boolean newContentsAvailable = false;
    /**
     * Host used for every remote URL; null turns updateBundle into a no-op.
     */
    private String domain = null;

    /**
     * Guards only the check-and-set of isUpdatingBundle, which is read and written from download
     * callbacks as well as from callers.
     */
    private final Object lock = new Object();

    private PPDynamicBundleManager() {
        // An empty resource string is turned into null so that a single null check disables remote
        // updates.
        domain = Application.context().getString(R.string.pugpig_remote_config_domain);
        if (TextUtils.isEmpty(domain)) {
            domain = null;
        }
        FileManager.createDirectoryAtPath(bundlePath(), true);
        FileManager.createDirectoryAtPath(basePath(), true);
        // The download cache is rooted at basePath, so cached zips and properties live beside the
        // Bundles directory.
        cache = (PPFileURLCache)new PPFileURLCache().initWithPath(basePath());
    }

    /**
     * Returns false without applying while an update is in progress, so a bundle that is being
     * replaced is not loaded halfway.
     */
    public static boolean applyActiveBundle(boolean force) {
        synchronized (PPSharedDynamicBundleManager.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return false;
            }
        }
        return PPSharedDynamicBundleManager.applyActiveBundleImpl(force);
    }

    private boolean applyActiveBundleImpl(boolean force) {
        // force re-applies even when the active version is already loaded. Version 0 never loads
        // anything.
        if (activeBundleVersion > 0 && (force || loadedBundleVersion != activeBundleVersion)) {
            String path = bundlePathForVersion(activeBundleVersion);
            if (path != null) {
                if (validateBundle(path)) {
                    newContentsAvailable = true;
                    PPDynamicBundleManager.loadLocalizingBundle();
                    PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", activeBundleVersion);
                    loadedBundleVersion = activeBundleVersion;
                    return true;
                } else {
                    PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", activeBundleVersion);
                    // On a failed validation the active version drops back to the loaded one (0 at
                    // startup) and that is persisted, so the broken bundle is not retried on the
                    // next launch.
                    activeBundleVersion = loadedBundleVersion;
                    synchronize();
                }
            }
        }
        return false;
    }

    private String basePath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
    }

    private String bundlePath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Bundles");
    }

    private String bundlePathForVersion(long version) {
        // Each version gets a directory named by its number, e.g. version 42 →
        // PPAppBundles/Bundles/42.
        return StringUtils.stringByAppendingPathComponent(bundlePath(), PPStringUtils.machineFormat("%s", version));
    }

    /**
     * Deletes every version directory except the active and loaded ones. For example, with active
     * 42, loaded 40 and directories 38, 40 and 42, only 38 is removed.
     */
    private void clearOldBundles() {
        String activeBundle = bundlePathForVersion(activeBundleVersion);
        String loadedBundle = bundlePathForVersion(loadedBundleVersion);
        for (String component : FileManager.contentsOfDirectoryAtPath(bundlePath())) {
            String path = StringUtils.stringByAppendingPathComponent(bundlePath(), component);
            if (!TextUtils.equals(path, activeBundle) && !TextUtils.equals(path, loadedBundle)) {
                FileManager.removeItemAtPath(path);
                String bundle = StringUtils.stringLastPathComponent(path);
                // The cached config.zip for the removed version is dropped as well, using the same
                // URL pattern as updateConfigurationWithVersion, so a later request for that
                // version downloads it again.
                URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, bundle, PPConfig.sharedConfig().storeName()));
                PPSharedDynamicBundleManager.cache.removeURL(url);
                PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", bundle);
            }
        }
    }

    private String configPath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "bundleconfig");
    }

    private void init() {
        // The persisted version must be read before applying, and force makes it apply even though
        // nothing is loaded yet.
        loadConfig();
        PPDynamicBundleManager.applyActiveBundle(true);
    }

    private void loadConfig() {
        // The file is a dictionary with a single activeBundleVersion entry written by synchronize;
        // a missing file or a non-positive value leaves the version at 0.
        Dictionary config = Dictionary.withContentsOfFile(configPath());
        if (config != null) {
            Long version = (Long)config.objectForKey("activeBundleVersion");
            if (version != null && version > 0) {
                activeBundleVersion = version;
            }
        }
    }

    public static void loadDynamicBundle() {
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.init();
    }

    /**
     * Returns null when the query yields no node array; otherwise it maps each string element's
     * name attribute to its text, and a repeated name keeps the last value.
     */
    private Map<String, String> loadLocalizedStringsFromFile(String path) {
        XMLDOMParser parser = new XMLDOMParser();
        parser.initWithData(DataUtils.dataWithContentsOfFile(path));
        Node[] strings = parser.nodesFromQuery("resources/string");
        HashMap<String, String> overrides = null;
        if (strings != null) {
            overrides = new HashMap<String, String>();
            for (Node string : strings) {
                overrides.put(string.getAttributes().getNamedItem("name").getTextContent(), string.getTextContent());
            }
        }
        return overrides;
    }

    /**
     * Consumes the newContentsAvailable flag, so the strings are re-read at most once per new
     * bundle. An empty or missing override map leaves the current overrides in place, yet it still
     * returns true.
     */
    public static boolean loadLocalizingBundle() {
        if (PPSharedDynamicBundleManager.newContentsAvailable) {
            PPSharedDynamicBundleManager.newContentsAvailable = false;
            String stringsPath = PPDynamicBundleManager.pathForResource(STRINGS_XML_PATH);
            Map<String, String> overrides = PPSharedDynamicBundleManager.loadLocalizedStringsFromFile(stringsPath);
            if (overrides != null && overrides.size() > 0) {
                StringUtils.localizedOverrides = overrides;
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves a bundle-relative path such as res/values/strings.xml inside the active version's
     * directory. Returns null when that file does not exist, so callers fall back to built-in
     * resources.
     */
    public static String pathForResource(String path) {
        String result = StringUtils.stringByAppendingPathComponent(PPSharedDynamicBundleManager.bundlePathForVersion(PPSharedDynamicBundleManager.activeBundleVersion), path);
        return TextUtils.isEmpty(result) || !FileManager.fileExistsAtPath(result) ? null : result;
    }

    public static boolean previewMode() {
        return PPSharedDynamicBundleManager.previewMode;
    }

    /**
     * Replaces the shared instance with a fresh one whose loaded and active versions are both 0.
     * The config file is removed, and every version directory except the one named 0 is deleted.
     */
    public static void revertToDefaultBundle() {
        PPLog.Log("Forced reset to internal bundle");
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.activeBundleVersion = 0;
        PPSharedDynamicBundleManager.synchronize();
        PPSharedDynamicBundleManager.clearOldBundles();
    }

    public static void setPreviewMode(boolean mode) {
        // An update is triggered only on an actual change, because preview mode selects a
        // different version field in the properties file.
        if (mode != PPSharedDynamicBundleManager.previewMode) {
            PPSharedDynamicBundleManager.previewMode = mode;
            PPDynamicBundleManager.updateBundle();
        }
    }

    /**
     * Only a positive version is written. Removing the file for 0 makes the next loadConfig keep
     * the default of 0.
     */
    private void synchronize() {
        if (activeBundleVersion > 0) {
            Dictionary dict = new Dictionary();
            dict.setObject(activeBundleVersion, "activeBundleVersion");
            dict.writeToFile(configPath());
        } else {
            FileManager.removeItemAtPath(configPath());
        }
    }

    public static void updateBundle() {
        if (PPSharedDynamicBundleManager.domain == null) { return; }

        // Check and set happen under one lock, so concurrent callers cannot both start an update.
        synchronized (PPSharedDynamicBundleManager.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return;
            }
            PPSharedDynamicBundleManager.isUpdatingBundle = true;
        }

        boolean updating = PPSharedDynamicBundleManager.updateProperties();
        // False means no asynchronous download was started, so no callback will clear the flag and
        // it must be cleared here.
        if (updating == false) {
            synchronized (PPSharedDynamicBundleManager.lock) {
                PPSharedDynamicBundleManager.isUpdatingBundle = false;
            }
        }
    }

    /**
     * Returns true only when an asynchronous download was started, which tells the properties
     * callback to leave isUpdatingBundle set for this download's callback to clear.
     */
    private boolean updateConfigurationWithVersion(final long version) {
        if (activeBundleVersion == version) {
            PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", version);
            return false;
        }

        final URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, version, PPConfig.sharedConfig().storeName()));
        // A zip that is not stale means no download starts and false is returned. The version is
        // then not made active here.
        boolean staleURL = PPSharedDynamicBundleManager.cache.isURLStale(url);

        if (staleURL) {
            PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", version, url.toExternalForm());
            PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean downloaded) {
                    if (downloaded) {
                        long size = FileManager.fileSize(PPSharedDynamicBundleManager.cache.filePathForURL(url));
                        if (size > 0) {
                            String path = PPSharedDynamicBundleManager.workingPath();
                            // The Working directory is emptied and recreated so that files from an
                            // earlier failed extraction cannot mix into this bundle.
                            FileManager.removeItemAtPath(path);
                            FileManager.createDirectoryAtPath(path, true);

                            if (PPSharedDynamicBundleManager.cache.unzipURL(url, path)) {
                                if (PPSharedDynamicBundleManager.validateBundle(path)) {
                                    // Only a bundle that passed validation is moved into its
                                    // version directory and marked active.
                                    FileManager.moveItemAtPath(path, PPSharedDynamicBundleManager.bundlePathForVersion(version));
                                    PPSharedDynamicBundleManager.activeBundleVersion = version;
                                    PPSharedDynamicBundleManager.synchronize();
                                    newContentsAvailable = true;
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", version);
                                } else {
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", version);
                                }
                            } else {
                                PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", version);
                            }
                            // The cached zip is replaced with empty data once it has been
                            // installed. A later callback with size 0 then takes the branch below
                            // and reuses the existing directory without unzipping again.
                            if (PPSharedDynamicBundleManager.activeBundleVersion == version) {
                                PPSharedDynamicBundleManager.cache.setData(new byte[0], url);
                            }
                        } else {
                            // A zero-size cached zip is the placeholder left after an earlier
                            // install, so the existing version directory is trusted as it is.
                            PPSharedDynamicBundleManager.activeBundleVersion = version;
                            PPSharedDynamicBundleManager.synchronize();
                            newContentsAvailable = true;
                            PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
                        }
                    }
                    // Runs on every outcome, including a failed download, before the update flag
                    // is released.
                    PPDynamicBundleManager.this.clearOldBundles();
                    synchronized (PPSharedDynamicBundleManager.lock) {
                        PPSharedDynamicBundleManager.isUpdatingBundle = false;
                    }
                }
            });
        }

        return staleURL;
    }

    private boolean updateProperties() {
        URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/Publish_properties.json", domain));
        // Outside preview mode, a cached copy that is still fresh ends the update at once. Preview
        // mode always refetches.
        if (!previewMode && !PPSharedDynamicBundleManager.cache.isURLStale(url)) {
            return false;
        }

        PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean downloaded) {
                boolean success = true;
                // The do/while(false) lets each failure break out to the single flag reset below.
                do {
                    if (!downloaded) {
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
                        success = false;
                        break;
                    }

                    String path = PPSharedDynamicBundleManager.cache.filePathForURL(url);
                    if (!TextUtils.isEmpty(path) && FileManager.fileSize(path) != 0) {
                        byte[] data = DataUtils.dataWithContentsOfFile(path);
                        if (data != null) {
                            String json = StringUtils.stringWithData(data, "UTF-8");
                            try {
                                JSONObject properties = new JSONObject(json);

                                JSONObject minSupported = properties.optJSONObject("min_supported_build_versions");
                                if (minSupported != null) {
                                    // The key is suffixed with the store name; a missing key
                                    // stores an empty string under PPMinSupportedVersion.
                                    String minBuildNumber = minSupported.optString("min_build_version_" + PPConfig.sharedConfig().storeName(), "");
                                    UserDefaults defaults = new UserDefaults();
                                    defaults.setObject(minBuildNumber, "PPMinSupportedVersion");
                                    defaults.synchronize();
                                    PPLog.Log("Properties update set minimum supported version to %s", minBuildNumber);
                                    ((AppDelegate)Application.delegate()).showApplicationUpdateRequest();
                                }

                                // Preview mode follows latest_version and normal mode follows
                                // active_version. A missing field reads as 0.
                                long newVersion = properties.optLong(previewMode ?"latest_version" :"active_version", 0);
                                if (newVersion > 0) {
                                    success = PPDynamicBundleManager.this.updateConfigurationWithVersion(newVersion);
                                } else {
                                    // A version of 0 or less resets to the built-in bundle: active
                                    // 0 is persisted, and success is set false so the flag is
                                    // cleared here.
                                    PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");
                                    PPSharedDynamicBundleManager.activeBundleVersion = 0;
                                    PPSharedDynamicBundleManager.synchronize();
                                    success = false;
                                }
                            } catch (JSONException e) {
                                PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", e.getLocalizedMessage());
                                success = false;
                                break;
                            }
                        } else {
                            success = false;
                            break;
                        }
                    } else {
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
                        success = false;
                        break;
                    }
                } while (false);

                synchronized (PPSharedDynamicBundleManager.lock) {
                    if (!success) {
                        PPSharedDynamicBundleManager.isUpdatingBundle = false;
                    }
                }
            }
        });

        return true;
    }

    /**
     * Each of the three optional files is valid when absent and must pass its own check when
     * present; the first failure returns false.
     */
    private boolean validateBundle(String path) {
        if (path == null) return false;

        String configPath = StringUtils.stringByAppendingPathComponent(path, CONFIG_PLIST_PATH);
        // A missing Config.plist counts as valid. A present one needs a first OPDS feed whose URL
        // has a non-empty host. Any exception (missing key, empty list, wrong type) leaves it invalid.
        boolean valid = !FileManager.fileExistsAtPath(configPath);
        if (valid == false) {
            try {
                Dictionary config = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + configPath));
                ArrayList<Dictionary> feeds = (ArrayList<Dictionary>)config.objectForKey("OPDS Feeds");
                Dictionary feed = feeds.get(0);
                String feedURL = (String)feed.objectForKey("URL");
                URL url = URLUtils.URLWithString(feedURL);
                valid = url.getHost() != null && !url.getHost().isEmpty();
            } catch (Exception e) {
                PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", configPath, e.getLocalizedMessage());
            }
        }
        if (!valid) { return false; }

        String themePath = StringUtils.stringByAppendingPathComponent(path, THEME_PLIST_PATH);
        valid = !FileManager.fileExistsAtPath(themePath);
        if (!valid) {
            try {
                Dictionary config = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + themePath));
                String hex = (String)config.objectForKey("PrimaryColor");
                int primaryColor = PPColorUtils.colorFromString(hex);
                // A colour string that does not parse (NO_COLOR) is rejected.
                valid = primaryColor != PPTheme.NO_COLOR;
            } catch (Exception e) {
                PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", themePath, e.getLocalizedMessage());
            }
        }
        if (!valid) { return false; }

        String stringsPath = StringUtils.stringByAppendingPathComponent(path, STRINGS_XML_PATH);
        valid = !FileManager.fileExistsAtPath(stringsPath);
        if (!valid) {
            Map<String, String> overrides = loadLocalizedStringsFromFile(stringsPath);
            // A strings.xml counts only if it defines a non-empty value for the table-of-contents
            // header string.
            valid = overrides != null && !TextUtils.isEmpty(overrides.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header)));
        }

        return valid;
    }

    private String workingPath() {
        // Staging directory where a downloaded zip is extracted and validated before being moved
        // into its version directory.
        return StringUtils.stringByAppendingPathComponent(basePath(), "Working");
    }
}
