/*
 * A file URL cache that can rewrite downloaded text and share files between cache instances. Regex
 * rules registered with addRewrite are applied to the content of matching URLs when data is
 * stored. On API 23 and above, URLs whose path contains "/pp-shared-" are moved, together with
 * their ".plist" header files, into a shared directory under the caches directory. Each cache then
 * keeps symbolic links to them, and isURLStale re-creates those links and refreshes the files'
 * modification times. gcSharedCache deletes shared files older than maxCacheAge.
 */
package com.altero.pugpig.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache {
    // The shared cache is only used on API 23+.
    private final boolean canUseSharedCache = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    protected String sharedBasePath;

    /**
     * Three parallel lists: index i holds the URL pattern, the content pattern and the replacement
     * of one rule. All access is synchronized on urlMatches.
     */
    private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
    private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
    private static final ArrayList<String> replacements = new ArrayList<String>();

    /**
     * Cached reflective handle to android.system.Os.symlink, looked up on the first link call.
     */
    private static Method symlink = null;

    /**
     * The long literal keeps the product from overflowing int: 30 × 24 × 3,600,000 = 2,592,000,000
     * ms.
     */
    public static long maxCacheAge = 30l * 24 * 3600000; // limit shared cache files to 30 days

    public static void addRewrite(String urlMatch, String match, String replacement) {
        synchronized (PPFileURLCache.urlMatches) {
            PPFileURLCache.urlMatches.add(Pattern.compile(urlMatch));
            PPFileURLCache.matches.add(Pattern.compile(match));
            PPFileURLCache.replacements.add(replacement);
        }
    }

    /**
     * Each rule whose URL pattern matches is applied in insertion order to the previous rule's
     * output. The data is decoded as UTF-8 only once and re-encoded with the platform default
     * charset; if no rule matches, the original array is returned.
     */
    private static byte[] rewrite(byte[] data, URL url) {
        String modified = null;
        for (int i = 0; i < urlMatches.size(); i++) {
            Pattern p = urlMatches.get(i);
            if (p.matcher(url.toString()).find()) {
                if (modified == null) {
                    modified = StringUtils.stringWithData(data, "UTF-8");
                }
                Pattern match = matches.get(i);
                modified = match.matcher(modified).replaceAll(replacements.get(i));
            }
        }
        return modified != null ? modified.getBytes() : data;
    }

    private static boolean shouldRewrite(URL url) {
        for (Pattern p: urlMatches) {
            if (p.matcher(url.toString()).find()) {
                return true;
            }
        }
        return false;
    }

    void gcSharedCache() {
        final long now = System.currentTimeMillis();
        // The predicate selects files last modified more than maxCacheAge ago, and each file
        // returned is deleted.
        java.util.HashSet<String> files = GarbageCollector.buildCachedFileList(sharedBasePath, new Predicate<File>() {
            @Override
            public boolean test(File file) {
                return (now - file.lastModified()) > maxCacheAge;
            }
        });

        for (String file : files) {
            Log.log("PPFileURLCache: Removing %s from shared local cache", file);
            FileManager.removeItemAtPath(file);
        }
    }

    @Override
    public Object initWithPath(String path) {
        Object obj = super.initWithPath(path);

        if (obj != null) {
            // The shared path sits under the caches directory rather than under this cache's own
            // path, so every instance points at the same store.
            sharedBasePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGSharedFileCache");
        }

        return obj;
    }

    protected boolean isURLSharedCachable(URL url) {
        // Example: a URL path of /fonts/pp-shared-main.woff qualifies when running on API 23 or
        // later.
        return canUseSharedCache && url != null && url.getPath().contains("/pp-shared-");
    }

    @Override
    public boolean isURLStale(URL url) {
        if (isURLSharedCachable(url)) {
            Date now = new Date();

            String filePath = filePathForURL(url);
            String sharedFilePath = sharedFilePathForURL(url);

            if (FileManager.isFileAtPath(filePath)) {
                // The local copy is a link into the shared store, so the shared file's time and its
                // headers' are refreshed to keep them from collection.
                FileManager.setModificationDateOfItemAtPath(sharedFilePath, now);
                FileManager.setModificationDateOfItemAtPath(StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist"), now);
                Log.log("PPFileURLCache: %s using existing document-local softlink copy", url.toExternalForm());
                return false;
            }

            if (FileManager.isFileAtPath(sharedFilePath)) {
                FileManager.setModificationDateOfItemAtPath(sharedFilePath, now);
                // A shared copy exists but this cache has no link to it yet; the content and
                // header links are created. If either link fails, the URL is reported stale so
                // that it is fetched again.
                if (!link(sharedFilePath, filePath)) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");
                    return true;
                }

                String sharedHeaders = StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist");
                FileManager.setModificationDateOfItemAtPath(sharedHeaders, now);
                if (!link(sharedHeaders, StringUtils.stringByAppendingPathExtension(filePath, "plist"))) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");
                    return true;
                }

                Log.log("PPFileURLCache: Serving %s from shared local cache", url.toExternalForm());
                return false;
            }
        }

        return super.isURLStale(url);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean link(String src, String dst) {
        try {
            if (symlink == null) {
                // Loaded by reflection; src is the link target and dst the new link path. Any
                // failure, including a missing class, returns false.
                Class os = Class.forName("android.system.Os");
                symlink = os.getDeclaredMethod("symlink", String.class, String.class);
            }
            symlink.invoke(null, src, dst);
            return true;
        } catch (Exception e) {
            Log.log("PPFileURLCache: link failed: %s", e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean setData(byte[] data, URL url) {
        synchronized (urlMatches) {
            if (shouldRewrite(url)) {
                data = rewrite(data, url);
            }
        }

        boolean success = true;
        if (isURLSharedCachable(url)) {
            // For shared URLs only empty data is stored here: the local link is removed first, so
            // the empty write cannot go through it into the shared file. Non-empty data is not
            // written and success stays true.
            if (data != null && data.length == 0) {
                String filePath = filePathForURL(url);
                success = FileManager.removeItemAtPath(filePath);
                success = success && DataUtils.writeToFile(new byte[0], filePath);
            }
        } else {
            success = super.setData(data, url);
        }

        return success;
    }

    @Override
    public boolean setDataFromFile(String path, URL url) {
        boolean result = super.setDataFromFile(path, url);

        synchronized (urlMatches) {
            // Rewriting is applied to the stored copy after the base class has written it.
            if (result && shouldRewrite(url)) {
                URL cacheURL = cacheURLForURL(url);
                byte[] data = DataUtils.dataWithContentsOfURL(cacheURL);
                data = rewrite(data, url);
                DataUtils.writeToURL(data, cacheURL);
            }
        }

        // After storing, a shared URL's file is moved into the shared store and replaced by a
        // link. An existing shared file is left untouched.
        if (result && isURLSharedCachable(url)) {
            String sharedFilePath = sharedFilePathForURL(url);
            if (FileManager.fileExistsAtPath(sharedFilePath)) {
                Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
            } else {
                String parent = StringUtils.stringByDeletingLastPathComponent(sharedFilePath);
                FileManager.createDirectoryAtPath(parent, true);
                String filePath = filePathForURL(url);

                if (!FileManager.moveItemAtPath(filePath, sharedFilePath)) {
                    Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");
                    return true;
                }
                if (!link(sharedFilePath, filePath)) {
                    Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");
                    return true;
                }

                Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());
            }
        }

        return result;
    }

    @Override
    public void setHeaderFields(Dictionary dict, URL url) {
        super.setHeaderFields(dict, url);

        if (isURLSharedCachable(url)) {
            String sharedFilePath = sharedFilePathForURL(url);
            String sharedHeaders = StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist");
            if (FileManager.isFileAtPath(sharedHeaders)) {
                return;
            }

            String headers = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
            // As with the content, this cache's header file moves to the shared store and becomes
            // a link to it, so the shared headers outlive this document. An existing shared header
            // is kept.
            if (!FileManager.moveItemAtPath(headers, sharedHeaders) || !link(sharedHeaders, headers)) {
                return;
            }
        }
    }

    protected String sharedFilePathForURL(URL url) {
        String path;
        try {
            // The URI path is used with a fallback to the raw URL path, and only that path is
            // mirrored under the shared base; host and query are not part of it.
            path = url.toURI().getPath();
        } catch (URISyntaxException e) {
            path = url.getPath();
        }

        return StringUtils.stringByAppendingPathComponent(sharedBasePath, path);
    }
}
