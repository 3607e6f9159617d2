/*
 * Deletes cached files that no longer belong to a downloaded Atom-feed document. downloadCompleted
 * queues each document that finishes in state 5, and a single background thread started by
 * sharedGarbageCollector takes the documents in order. For each one it lists every file under the
 * document's cache root, keeps the feed source and each page's HTML, manifest entries and zip
 * enclosures, and removes the rest. The queue and its offset are shared by the notification side,
 * the worker thread and main-queue runnables, so each read or write of them happens under gcLock.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class GarbageCollector {
    /**
     * Guards gcDocumentList and gcDocumentOffset; waiting on it lets the worker sleep until
     * downloadCompleted or a main-queue removal signals.
     */
    final private ConditionLock gcLock = new ConditionLock();
    /**
     * Index of the next document the worker will clean. Entries before it are done but wait for
     * their main-queue removal, which moves this back so it keeps pointing at the same next entry.
     */
    private int gcDocumentOffset;
    final private ArrayList<Document> gcDocumentList = new ArrayList<>();

    /**
     * Collects the local paths that must survive for one page. The page path comes from the URI
     * form when the URL parses as a URI, which decodes percent escapes, and otherwise falls back
     * to the raw URL path.
     */
    private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
        String assetUrl;
        HashSet<String> assetUrls = new HashSet<>();

        // URL of page
        try {
            assetUrl = document.dataSource().urlForPageNumber(pageNumber).toURI().getPath();
            assetUrls.add(assetUrl);
        } catch (URISyntaxException e) {
            assetUrls.add(document.dataSource().urlForPageNumber(pageNumber).getPath());
        }

        // If the data source is an AtomFeedDatasource, there is a little more data to be looked at
        if (document.dataSource() instanceof AtomFeedDataSource) {
            // Only Atom-feed sources have a manifest link and enclosures, and the entry is looked
            // up by the same page number as the page URL.
            URL manifestUrl = ((AtomFeedDataSource) document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");

            // URL of cache manifest file
            if (manifestUrl != null) {
                assetUrls.add(manifestUrl.getPath());
                // The manifest is read from the cached URL, but its base is set to the matching
                // remote URL, so each entry resolves remotely and can then be mapped into the
                // cache through cacheURLForURL.
                HTMLManifest manifest = (HTMLManifest) (new HTMLManifest().initWithContentsOfURL(manifestUrl));
                manifest.setBaseURL(remoteURLForCacheURL(manifestUrl, document.cache()));
                if (manifest.cacheURLs() != null) {
                    for (URL remoteUrl : manifest.cacheURLs()) {
                        URL localUrl = document.cache().cacheURLForURL(remoteUrl);
                        assetUrls.add(getUnescapedPath(localUrl));
                    }
                }
            }

            assetUrls.addAll(enclosuresForPageNumber(pageNumber, (AtomFeedDataSource) document.dataSource()));
        }

        return assetUrls;
    }

    /**
     * Lists every file under path, with a predicate that accepts all of them.
     */
    static HashSet<String> buildCachedFileList(String path) {
        return buildCachedFileList(path, new Predicate<File>() { @Override public boolean test(File object) { return true; } });
    }

    /**
     * Walks the tree depth-first and returns the canonical paths of files that pass the predicate;
     * directories are descended into but never added themselves. A path that is missing or not a
     * directory yields an empty set, and an entry whose canonical path throws is skipped together
     * with its whole subtree.
     */
    static HashSet<String> buildCachedFileList(String path, Predicate<File> predicate) {
        HashSet<String> assets = new HashSet<>();
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                String filePath = null;
                try {
                    filePath = f.getCanonicalPath();
                } catch (IOException e) {
                    // leave as null
                }
                if (filePath != null) {
                    if (f.isDirectory()) {
                        assets.addAll(buildCachedFileList(filePath, predicate));
                    }
                    else if (predicate.test(f)) {
                        assets.add(filePath);
                    }
                }
            }
        }
        return assets;
    }

    /**
     * Returns the path of each zip enclosure link. The query runs relative to this page's entry
     * node, so links of other entries are not matched.
     */
    private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
        HashSet<String> results = new HashSet<>();
        AtomEntry page = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = page.feed();
        Node[] links = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", page.node());
        if (links != null) {
            for (Node link : links) {
                URL url = feed.urlFromQuery("@href", link);
                results.add(url.getPath());
            }
        }
        return results;
    }

    /**
     * Runs forever on the thread started by sharedGarbageCollector. The lock is released while
     * files are removed, so downloadCompleted can keep queuing during the slow disk work.
     */
    private void gcThread() {
        while (true) {
            final Document finalDoc;
            gcLock.lock();
            // A loop rather than a single await, because signalAll also fires for removals that
            // leave nothing new to process.
            while (gcDocumentOffset >= gcDocumentList.size()) {
                gcLock.await();
            }
            finalDoc = gcDocumentList.get(gcDocumentOffset);
            gcLock.unlock();

            // Only Atom-feed documents are cleaned, but every document is still advanced, and one
            // still downloaded is set to state 5 again.
            if (finalDoc.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
                // Any exception is reported as a developer event, and the document is still
                // advanced below, so one failure does not stall the queue.
                try {
                    removeStaleFiles(finalDoc);
                } catch (Exception e) {
                    KGAnalyticsManager.sharedInstance().trackDeveloperEvent(PPStringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(e), finalDoc.uuid()));
                }
            }

            // Advancing the offset instead of removing the entry here leaves the list change to
            // the main queue, where the document's state is also touched.
            gcLock.lock();
            gcDocumentOffset++;
            gcLock.unlock();

            Dispatch.mainQueue().post(new Runnable() {
                @Override public void run() {
                    // One archived, updated or downloading again meanwhile keeps its state.
                    if (finalDoc.state() == 5) {
                        finalDoc.setState(5);
                    }

                    gcLock.lock();
                    // Example: with list [A, B] and offset 1 after A is cleaned, A sits at index
                    // 0, below the offset, so removing it drops the offset to 0, which still
                    // points at B.
                    int index = gcDocumentList.indexOf(finalDoc);
                    if (index != -1) {
                        gcDocumentList.remove(index);
                        if (index < gcDocumentOffset) {
                            gcDocumentOffset--;
                        }
                        gcLock.signalAll();
                    }
                    gcLock.unlock();
                }
            });
        }
    }

    private String getUnescapedPath(URL url) {
        String path = url.toString().substring(url.getProtocol().length() + 1);
        return PPStringUtils.removeUnwantedLeadingSlashes(path);
    }

    private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
        URL remoteRoot = URLUtils.URLWithString("http:///");
        URL cacheRoot = cache.cacheURLForURL(remoteRoot);
        String docPath = cacheRoot.getPath();
        String requestPath = cacheURL.getPath().substring(docPath.length());
        return URLUtils.URLWithString(requestPath, remoteRoot);
    }

    /**
     * The cache must be a PPFileURLCache; any other type throws here, and gcThread catches and
     * reports it.
     */
    private void removeStaleFiles(Document document) {
        PPFileURLCache cache = (PPFileURLCache) document.cache;
        URL cacheURL = cache.cacheURLForURL(URLUtils.URLWithString("http:///"));
        // Every file under the document's cache root is a deletion candidate until it is found in
        // the keep set.
        HashSet<String> cachedFiles = buildCachedFileList(cacheURL.getPath());

        HashSet<String> cacheURLs = new HashSet<>();

        // The feed source itself is always kept, even when there are no pages.
        URL source = cache.cacheURLForURL(document.sourceURL);
        cacheURLs.add(source.getPath());

        // Without a data source no page assets are kept, so every file except the source and its
        // plist is removed.
        int pageCount = document.dataSource()!= null ? document.dataSource().numberOfPages() : 0;
        for (int pageNumber = 0; pageNumber < pageCount; pageNumber++) {
            HashSet<String> assetUrls = assetsForPageNumber(pageNumber, document);
            cacheURLs.addAll(assetUrls);
        }

        // Matching is by exact string, so a kept path protects a file only when the file's
        // canonical path is written the same way.
        cachedFiles.removeAll(cacheURLs);

        // Each kept file may have a sidecar named with ".plist" appended, and that sidecar is kept
        // alongside it.
        for (String path : cacheURLs) {
            String plist = StringUtils.stringByAppendingPathExtension(path, "plist");
            cachedFiles.remove(plist);
        }
        for (String path : cachedFiles) {
            PPLog.Log("GC: Removing %s", path);
            FileManager.removeItemAtPath(path);
        }

        // Runs after the per-document deletions, whatever they removed.
        cache.gcSharedCache();
    }

    // region Singleton

    private static GarbageCollector sharedInstance;

    /**
     * Lazily creates the single instance, subscribes it to download-success notifications, which
     * the notification center routes to downloadCompleted by name, and starts the worker thread
     * once.
     */
    public static GarbageCollector sharedGarbageCollector() {
        if (sharedInstance == null) {
            sharedInstance = new GarbageCollector();
            NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    sharedInstance.gcThread();
                }
            }).start();
        }
        return sharedInstance;
    }

    // endregion

    // region Notifications

    @SuppressWarnings("unused")
    void downloadCompleted(Notification n) {
        // Only documents in state 5 are queued, and a document already queued is not added twice;
        // signalAll wakes the worker if it is waiting.
        Document document = (Document) n.object();
        if (document != null) {
            if (document.state() == 5) {
                gcLock.lock();
                if (!gcDocumentList.contains(document)) {
                    gcDocumentList.add(document);
                    gcLock.signalAll();
                }
                gcLock.unlock();
            }
        }
    }

    // endregion
}
