package com.altero.pugpig.net;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * An edition of the catalogue: its OPDS entry, its source feed, its own cache and its pages.
 * States: 0 new, 1 downloaded with an update, 2 authorising, 3 downloading, 4 processing,
 * 5 downloaded, 6 clearing, 7 requires authorisation. "state", "downloadProgress" and
 * "dataSource" are observable; state changes and notifications happen on the main thread.
 */
public class Document implements Observable {
    public static final String DownloadDidStartNotification = "DocumentDownloadDidStartNotification";
    public static final String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";
    public static final String DownloadDidFailNotification = "DocumentDownloadDidFailNotification";

    static final int FAILURE_CANCELLED = -5;
    static final int FAILURE_NETWORK = -1;
    private static final String ACQUISITION = "http://opds-spec.org/acquisition";

    private final ObservationManager observers = new ObservationManager(this);
    private AtomEntry entry;
    private final String uuid;
    private final String cachePath;
    private String sourceType;
    private boolean requiresAuthorisation;
    private DocumentTypeDelegate sourceTypeDelegate;
    private DocumentDataSource dataSource;
    private float downloadProgress;
    private boolean downloadFailed;
    private int downloadFailureCause;
    private volatile boolean cancelled;

    DocumentCache cache;
    URL sourceURL;
    private URL acquisitionURL;
    private URL sampleURL;
    int state;
    boolean hasAuthorisation;

    /**
     * A document for an OPDS entry, its cache in its own folder under cachesPath. One downloaded
     * before starts downloaded, or updated where the entry is newer than its copy.
     */
    Document(AtomEntry entry, String cachesPath) {
        uuid = entry.stringFromQuery("atom:id");
        cachePath = StringUtils.stringByAppendingPathComponent(cachesPath, uuid.replaceAll("[^A-Za-z0-9._-]", "_"));
        cache = (PPFileURLCache) new PPFileURLCache().initWithPath(cachePath);
        updateWithEntry(entry);
        if (FileManager.isFileAtPath(((PPFileURLCache) cache).filePathForURL(sourceURL))) {
            dataSource = sourceTypeDelegate == null ? null : sourceTypeDelegate.dataSourceForDocument(this);
            state = dataSource == null ? 0 : hasUpdate() ? 1 : 5;
        }
    }

    /**
     * Takes the entry's name, links and categories; the first acquisition link other than the
     * sample gives the source, and any acquisition other than the open one needs authorisation.
     * The sample link gives the preview's feed.
     */
    void updateWithEntry(AtomEntry entry) {
        this.entry = entry;
        boolean found = false;
        sampleURL = null;
        for (Dictionary link : entry.links()) {
            String rel = (String) link.objectForKey("rel");
            if (rel.equals(ACQUISITION + "/sample")) {
                sampleURL = (URL) link.objectForKey("href");
            } else if (rel.startsWith(ACQUISITION) && !found) {
                found = true;
                acquisitionURL = (URL) link.objectForKey("href");
                sourceType = (String) link.objectForKey("type");
                requiresAuthorisation = !rel.equals(ACQUISITION) && !rel.equals(ACQUISITION + "/open-access");
            }
        }
        sourceURL = feedForReader();
        sourceTypeDelegate = sourceType != null && sourceType.contains("atom+xml") ? new AtomFeedDocumentType() : null;
    }

    /**
     * A downloaded edition whose entry is newer than its download moves to state 1.
     */
    void checkForUpdate() {
        if (state == 5 && hasUpdate()) {
            setState(1);
        }
    }

    private boolean hasUpdate() {
        Date downloaded = ((PPFileURLCache) cache).lastModifiedDateForURL(sourceURL);
        Date updated = entry.feed().dateFromQuery("atom:updated", entry.node());
        return downloaded != null && updated != null && updated.after(downloaded);
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return entry.stringFromQuery("atom:title");
    }

    public String description() {
        return entry.stringFromQuery("atom:summary");
    }

    /**
     * The issue date, else the entry's update date.
     */
    public Date issueDate() {
        Date issued = entry.feed().dateFromQuery("dcterms:issued", entry.node());
        Date date = issued != null ? issued : entry.feed().dateFromQuery("atom:updated", entry.node());
        return date != null ? date : new Date(0);
    }

    public String categoryWithScheme(String schemeURI) {
        return entry.categoryWithScheme(schemeURI);
    }

    public ArrayList links() {
        return entry.links();
    }

    public String sourceType() {
        return sourceType == null ? "" : sourceType;
    }

    public URL sourceURL() {
        return sourceURL;
    }

    /**
     * The feed the reader gets: the sample's, where the entry has one, until the reader has
     * bought the edition or subscribes; else the acquisition's.
     */
    private URL feedForReader() {
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        return sampleURL != null && !purchases.hasPurchasedDocument(this) && !purchases.isSubscriber() ? sampleURL : acquisitionURL;
    }

    public DocumentCache cache() {
        return cache;
    }

    public DocumentTypeDelegate sourceTypeDelegate() {
        return sourceTypeDelegate;
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void setDataSourceCache(DocumentDataSource dataSource) {
        willChangeValueForKey("dataSource");
        this.dataSource = dataSource;
        didChangeValueForKey("dataSource");
    }

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    public void setRequiresAuthorisation(boolean requiresAuthorisation) {
        this.requiresAuthorisation = requiresAuthorisation;
    }

    /**
     * Bought in the app store.
     */
    public boolean isPurchased() {
        return PPPurchasesManager.sharedManager().hasPurchasedDocument(this);
    }

    public boolean hasAuthorisation() {
        return hasAuthorisation;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        willChangeValueForKey("state");
        this.state = state;
        didChangeValueForKey("state");
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    private void setDownloadProgress(float progress) {
        willChangeValueForKey("downloadProgress");
        downloadProgress = progress;
        didChangeValueForKey("downloadProgress");
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    /**
     * -5 for a cancelled download, -1 for one that failed.
     */
    public int downloadFailureCause() {
        return downloadFailureCause;
    }

    /**
     * Asks whether the reader may open the edition; where it may not and the store sells it, the
     * store's purchase starts, and its answer decides. The completion gets the answer on the main
     * thread.
     */
    public void authoriseWithClass(Class<?> authClass, final RunnableWith<Boolean> completion) {
        final int previous = state;
        setState(2);
        hasAuthorisation = PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(this);
        if (!hasAuthorisation && PPPurchasesManager.sharedManager().canBuySingleDocument(this)) {
            PPPurchasesManager.sharedManager().appStoreSingleAuth.buy(uuid, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean bought) {
                    hasAuthorisation = bought;
                    finishAuthorising(previous, completion);
                }
            });
            return;
        }
        finishAuthorising(previous, completion);
    }

    private void finishAuthorising(int previous, RunnableWith<Boolean> completion) {
        setState(previous == 2 ? 0 : previous);
        if (completion != null) {
            completion.run(hasAuthorisation);
        }
    }

    /**
     * Downloads at once where no authorisation is needed or it is held; else asks for it first,
     * and is left in state 7 without it.
     */
    public void authoriseAndDownload() {
        if (!requiresAuthorisation || hasAuthorisation) {
            download();
            return;
        }
        authoriseWithClass(null, new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean authorised) {
                if (authorised) {
                    download();
                } else {
                    setState(7);
                }
            }
        });
    }

    /**
     * Fetches the source feed (the preview's, until the edition is bought), every page, each
     * page's cache manifest and what it lists, and the zip enclosures, on a background thread.
     */
    public void download() {
        if (state == 3 || state == 4) {
            return;
        }
        cancelled = false;
        downloadFailed = false;
        downloadFailureCause = 0;
        setDownloadProgress(0);
        setState(3);
        NotificationCenter.postNotificationName(DownloadDidStartNotification, this, null);
        sourceURL = feedForReader();
        final URL feedURL = sourceURL;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int cause = fetchAll(feedURL);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        finishDownload(cause);
                    }
                });
            }
        }, "Document download " + uuid).start();
    }

    /**
     * 0 when every file is in the cache, else the failure cause.
     */
    private int fetchAll(URL feedURL) {
        final PPFileURLCache fileCache = (PPFileURLCache) cache;
        if (cancelled) return FAILURE_CANCELLED;
        if (!fileCache.download(feedURL)) return FAILURE_NETWORK;
        byte[] feedData = DataUtils.dataWithContentsOfFile(fileCache.filePathForURL(feedURL));
        AtomFeed feed = new AtomFeed().initWithData(feedData, feedURL);
        LinkedHashSet<URL> pages = new LinkedHashSet<>();
        LinkedHashSet<URL> manifests = new LinkedHashSet<>();
        for (AtomEntry page : feed.entries()) {
            add(pages, page.urlFromQuery("atom:link[@rel='alternate' and @type='text/html']/@href"));
            add(manifests, page.relatedLinkOfType("text/cache-manifest"));
            Node[] enclosures = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", page.node());
            for (int i = 0; enclosures != null && i < enclosures.length; i++) {
                add(pages, feed.urlFromQuery("@href", enclosures[i]));
            }
        }
        ArrayList<URL> files = new ArrayList<>(pages);
        for (URL manifest : manifests) {
            if (cancelled) return FAILURE_CANCELLED;
            if (!fileCache.download(manifest)) return FAILURE_NETWORK;
            HTMLManifest parsed = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(fileCache.cacheURLForURL(manifest));
            parsed.setBaseURL(manifest);
            if (parsed.cacheURLs() != null) {
                files.addAll(parsed.cacheURLs());
            }
        }
        for (int i = 0; i < files.size(); i++) {
            if (cancelled) return FAILURE_CANCELLED;
            if (!fileCache.download(files.get(i))) return FAILURE_NETWORK;
            final float progress = (i + 1f) / files.size();
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    setDownloadProgress(progress);
                }
            });
        }
        return 0;
    }

    private static void add(LinkedHashSet<URL> urls, URL url) {
        if (url != null) {
            urls.add(url);
        }
    }

    private void finishDownload(int cause) {
        if (cause == 0) {
            setState(4);
            setDataSourceCache(sourceTypeDelegate == null ? null : sourceTypeDelegate.dataSourceForDocument(this));
            setState(5);
            NotificationCenter.postNotificationName(DownloadDidSucceedNotification, this, null);
        } else {
            PPLog.Log("Document %s: download failed (%d)", uuid, cause);
            downloadFailed = true;
            downloadFailureCause = cause;
            setState(0);
            NotificationCenter.postNotificationName(DownloadDidFailNotification, this, null);
        }
    }

    public void cancelDownload() {
        cancelled = true;
    }

    /**
     * Deletes the downloaded content.
     */
    public void clearContent() {
        cancelled = true;
        setState(6);
        setDataSourceCache(null);
        FileManager.removeItemAtPath(cachePath);
        setState(0);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
