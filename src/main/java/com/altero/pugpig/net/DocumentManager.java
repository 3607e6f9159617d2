/*
 * Keeps the shared list of editions built from an OPDS feed whose copy is cached apart from the
 * editions' own folders. A feed load reads and parses the feed on a background thread, reuses or
 * creates a Document for each entry by its atom:id, and swaps the new list in on the main thread
 * under this object's lock. Readers get copies of the list, so lookups by uuid, resuming downloads
 * and finding the latest issue never hold the lock while they work. Entries that yield no source
 * URL are left out of the list.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The editions of the OPDS feed, in feed order. Loading a feed posts OPDSChangedNotification with
 * the OPDSFeed, then calls back on the main thread.
 */
public class DocumentManager {
    public static final String OPDSChangedNotification = "DocumentManagerOPDSChangedNotification";

    public interface OPDSResponseHandler {
        /**
         * 200 when the feed was loaded, 0 with the exception when it could not be.
         */
        void apply(int statusCode, Exception e);
    }

    private static DocumentManager sharedManager;

    /**
     * Guarded by this object's monitor and replaced as a whole, only on the main thread.
     */
    private final ArrayList<Document> documents = new ArrayList<>();
    private Document currentlyReadingDocument;
    private FileURLCache feedCache;

    public static synchronized DocumentManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentManager();
        }
        return sharedManager;
    }

    private static String documentsPath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGDocuments");
    }

    /**
     * Synchronized because the background feed threads call it; the first caller creates the cache
     * folder.
     */
    private synchronized FileURLCache feedCache() {
        if (feedCache == null) {
            feedCache = (FileURLCache) new FileURLCache().initWithPath(
                    StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGOPDS"));
        }
        return feedCache;
    }

    /**
     * A copy, so callers can iterate while a load replaces the list.
     */
    public synchronized ArrayList<Document> documents() {
        return new ArrayList<>(documents);
    }

    /**
     * The ways editions can be authorised: the app store's, then the sign-in providers.
     */
    public ArrayList authProviders() {
        ArrayList<Authorisation> providers = new ArrayList<>();
        providers.add(PPPurchasesManager.sharedManager().appStoreSingleAuth);
        providers.add(PPPurchasesManager.sharedManager().appStoreSubsAuth);
        providers.addAll(PPPurchasesManager.sharedManager().pugpigAuths);
        return providers;
    }

    public void setCurrentlyReadingDocument(Document document) {
        currentlyReadingDocument = document;
    }

    public Document currentlyReadingDocument() {
        return currentlyReadingDocument;
    }

    /**
     * Fetches the feed where forceRefresh is set or the cached copy is stale, then takes the
     * editions of the cached copy: a known edition keeps its document, so its state stays.
     */
    public void addDocumentsFromOPDSFeedURL(final URL feedURL, final boolean forceRefresh, final OPDSResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileURLCache cache = feedCache();
                // With forceRefresh false and a fresh copy, no request is made and fetched is
                // true; otherwise fetched is the download's result. A failed fetch still falls
                // through to the old copy read below.
                boolean fetched = !(forceRefresh || cache.isURLStale(feedURL)) || cache.download(feedURL);
                byte[] data = DataUtils.dataWithContentsOfFile(cache.filePathForURL(feedURL));
                final OPDSFeed feed = data == null ? null : (OPDSFeed) new OPDSFeed().initWithData(data, feedURL);
                // Runs off the main thread; it looks up existing documents through documents(),
                // which takes the lock briefly for each entry.
                final ArrayList<Document> loaded = feed == null ? null : documentsForFeed(feed);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            // Keeps a documents() call on another thread from seeing the list
                            // cleared but not yet refilled.
                            synchronized (DocumentManager.this) {
                                documents.clear();
                                documents.addAll(loaded);
                            }
                            for (Document document : loaded) {
                                // Runs after the swap and on the main thread, because
                                // checkForUpdate may call setState and notify observers.
                                document.checkForUpdate();
                            }
                            NotificationCenter.postNotificationName(OPDSChangedNotification, feed, null);
                        }
                        if (handler != null) {
                            // Both the fetch and the parse must succeed for 200. For example, a
                            // stale copy whose refresh fails still updates the list from the old
                            // file, yet the handler gets 0 and an IOException.
                            handler.apply(fetched && loaded != null ? 200 : 0,
                                    fetched && loaded != null ? null : new IOException("Could not load " + feedURL));
                        }
                    }
                });
            }
        }, "OPDS feed").start();
    }

    private ArrayList<Document> documentsForFeed(OPDSFeed feed) {
        ArrayList<Document> loaded = new ArrayList<>();
        for (AtomEntry entry : feed.entries()) {
            Document document = documentWithUuid(entry.stringFromQuery("atom:id"));
            if (document != null) {
                // This recomputes the source URL, so an edition bought since the last load
                // switches from the sample feed to the acquisition feed.
                document.updateWithEntry(entry);
            } else {
                document = new Document(entry, documentsPath());
            }
            // A known edition whose entry now has no source URL is dropped from the list when it
            // is swapped in.
            if (document.sourceURL() != null) {
                loaded.add(document);
            }
        }
        return loaded;
    }

    /**
     * Starts again the downloads that failed without being cancelled.
     */
    public void resumeDownloads() {
        for (Document document : documents()) {
            if (document.downloadFailed() && document.downloadFailureCause() != Document.FAILURE_CANCELLED) {
                // Where authorisation is needed and not held, this may start a store purchase
                // before downloading.
                document.authoriseAndDownload();
            }
        }
    }

    public Document documentWithUuid(String uuid) {
        for (Document document : documents()) {
            if (document.uuid().equals(uuid)) {
                return document;
            }
        }
        return null;
    }

    /**
     * The edition with the latest issue date of those available to the reader, or null.
     */
    public Document mostRecentDocument() {
        Document latest = null;
        for (Document document : PPDocumentManagerFilters.availableDocuments()) {
            // Ties keep the first edition in filter order. An edition with no dates gets the epoch
            // from issueDate, so it loses to any dated one.
            if (latest == null || document.issueDate().after(latest.issueDate())) {
                latest = document;
            }
        }
        return latest;
    }
}
