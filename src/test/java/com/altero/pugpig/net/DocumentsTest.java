/*
 * Tests loading an OPDS feed from a local stub server into the shared DocumentManager, downloading
 * an edition into its file cache, and the garbage collector's removal of stale files, and holds
 * helpers the other tests call. The manager, collector and feed cache outlive each test, so every
 * reload first waits in settle for earlier work to end and then drops the feed cache. waitFor
 * polls a condition while running the main looper, and fails once the condition still does not
 * hold after a thousand rounds. Listener records what the download tests observe.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by load; stopServer does nothing while it is still null.
     */
    public HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Each round sleeps 5 ms so the background threads can progress, then runs the main-looper
     * tasks due within the next 100 ms of Robolectric's clock. After 1000 rounds, at least 5 s of
     * real time, the last check fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Waits until nothing that the app started, in this test or an earlier one, is still running
     * on a thread of its own or still to be run on the main thread: the app's named threads (loads,
     * downloads, searches, sign-in), which post their results before they end, any other thread
     * in the app's code, and the collector's rounds, which have ended when the collector has no
     * download left and waits for the next one.
     */
    public static void settle() throws Exception {
        GarbageCollector collector = GarbageCollector.sharedGarbageCollector();
        waitFor(() -> {
            // The collector is between rounds once its offset has reached the end of its document
            // list; both fields are private, hence the reflection.
            boolean collected = ReflectionHelpers.<Integer>getField(collector, "gcDocumentOffset")
                    >= ReflectionHelpers.<ArrayList<?>>getField(collector, "gcDocumentList").size();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String frames = Arrays.toString(thread.getValue());
                boolean named = thread.getKey().getName().matches("OPDS feed|Document download .*|FileURLCache download|Search|Sign in");
                // Any thread running app code counts as busy, except the collector's own thread
                // when it has nothing left and is blocked in ConditionLock.await.
                boolean working = frames.contains("com.altero.pugpig.")
                        && !(collected && frames.contains("ConditionLock.await") && frames.contains("GarbageCollector.gcThread"));
                // The thread doing this check is skipped, because its own stack always holds
                // frames of this test's package.
                if (thread.getKey() != Thread.currentThread() && (named || working)) {
                    return false;
                }
            }
            // Only when no thread is busy must the main looper also have nothing queued.
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /**
     * Port 0 lets the system pick a free port; the feed is read from the served folder's opds.xml.
     */
    public ArrayList<Document> load(File feedFolder) throws Exception {
        server = FeedServer.start(0, feedFolder);
        return reload("http://127.0.0.1:" + server.getAddress().getPort() + "/opds.xml");
    }

    /**
     * The feed cache outlives a test's app under the test host, and keys a feed by its path alone:
     * each test starts with its own, so that no earlier test's copy answers a conditional fetch.
     */
    public static void freshFeedCache() {
        org.robolectric.util.ReflectionHelpers.setField(DocumentManager.sharedManager(), "feedCache", null);
    }

    /**
     * Loads the OPDS feed at the URL into the documents.
     */
    public ArrayList<Document> reload(String feedURL) throws Exception {
        // Earlier work is waited for first, so that a load or download still running from before
        // does not change the manager's documents during this one.
        settle();
        freshFeedCache();
        // A one-element array, so the anonymous handler can set it; -1 means no answer yet, and
        // the status given must be 200.
        final int[] status = {-1};
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(
                new URL(feedURL), true,
                new DocumentManager.OPDSResponseHandler() {
                    @Override
                    public void apply(int statusCode, Exception e) {
                        status[0] = statusCode;
                    }
                });
        waitFor(() -> status[0] != -1);
        assertEquals(200, status[0]);
        return DocumentManager.sharedManager().documents();
    }

    /**
     * The sample feed in another folder, its absolute links moved from one host to another.
     */
    public static void copyFeed(Path target, String fromHost, String toHost) throws Exception {
        Path source = new File("stubs/feed").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so a directory is created
            // before any file is written into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else if (file.toString().endsWith(".json")) {
                    Files.write(copy, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(fromHost, toHost).getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Records the object of each notification posted to it and each state a document reports as it
     * changes.
     */
    public static class Listener {
        final ArrayList<Object> posted = new ArrayList<>();
        final ArrayList<Integer> states = new ArrayList<>();

        /**
         * Reached through NotificationCenter by its name, passed as "succeeded" to addObserver.
         */
        void succeeded(com.altero.pugpig.util.Notification n) {
            posted.add(n.object());
        }

        /**
         * Reads the state from the document itself rather than from the change dictionary.
         */
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            states.add(((Document) object).state());
        }
    }

    @Test
    public void feedLoadsIntoDocumentsInFeedOrder() throws Exception {
        ArrayList<Document> documents = load(new File("stubs/feed"));
        assertEquals(2, documents.size());
        assertEquals("December 2026", documents.get(0).name());
        assertEquals("November 2026", documents.get(1).name());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The date is formatted as a UTC day, so the check does not depend on the host's time
        // zone.
        assertEquals("2026-11-01", day.format(documents.get(1).issueDate()));
        assertEquals("zoomable", documents.get(1).categoryWithScheme("http://schema.pugpig.com/attributes"));
        assertTrue(documents.get(0).requiresAuthorisation());
        assertFalse(documents.get(1).requiresAuthorisation());
        // The newest edition is the same object as the list's first entry, and a uuid finds the
        // second.
        assertSame(documents.get(0), DocumentManager.sharedManager().mostRecentDocument());
        assertSame(documents.get(1), DocumentManager.sharedManager().documentWithUuid("edition-2026-11"));
    }

    @Test
    public void downloadFillsTheCacheAndTheCollectorRemovesOnlyStaleFiles() throws Exception {
        GarbageCollector.sharedGarbageCollector();
        final Document document = load(new File("stubs/feed")).get(1);
        // An earlier test may have left this edition downloaded in the shared manager; clearing
        // its content makes this download start over.
        if (document.state() != 0) {
            document.clearContent();
        }
        PPFileURLCache cache = (PPFileURLCache) document.cache;
        URL remoteBase = new URL(document.sourceURL(), ".");
        URL staleURL = new URL(remoteBase, "old/stale.html");
        // A file outside the set the edition downloads is planted in its cache; the collector is
        // expected to delete it after the download.
        cache.setData("old".getBytes(StandardCharsets.UTF_8), staleURL);
        File stale = new File(cache.filePathForURL(staleURL));
        Listener listener = new Listener();
        NotificationCenter.addObserver(listener, "succeeded", Document.DownloadDidSucceedNotification, null);
        // Observed from here on, so the first recorded state is the one the download enters, 3,
        // and the last is 5 once it has succeeded.
        document.addObserver(listener, "state", 0, null);

        document.authoriseAndDownload();
        waitFor(() -> !listener.posted.isEmpty());
        // Observation stops before the states are read, so no later change is appended while they
        // are checked.
        document.removeObserver(listener, "state");
        assertEquals(3, (int) listener.states.get(0));
        assertEquals(5, (int) listener.states.get(listener.states.size() - 1));
        assertSame(document, listener.posted.get(0));

        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) document.dataSource();
        // Page numbers start at 0: page 1 is the second page, page2.html, and it is served from
        // its local cache URL.
        assertEquals(3, pages.numberOfPages());
        assertEquals("Autumn gardens", pages.titleForPageNumber(1));
        assertEquals("Features", pages.sectionForPageNumber(1));
        assertEquals(cache.cacheURLForURL(new URL(remoteBase, "page2.html")).getPath(), pages.urlForPageNumber(1).getPath());

        // The collector works apart from the download, so the stale file's removal is waited for
        // rather than checked at once.
        waitFor(() -> !stale.exists());
        // These files of the edition, the feed, pages, manifest and assets, are all still present:
        // only the stale file went.
        for (String file : new String[]{"feed.xml", "page1.html", "page2.html", "page3.html", "cache.manifest", "style.css", "images/figure.png"}) {
            assertTrue(file, new File(cache.filePathForURL(new URL(remoteBase, file))).isFile());
        }
        // The notification center outlives this test, so its observer is removed.
        NotificationCenter.removeObserver(listener, null, null);
    }

    @Test
    public void aSharedFileThatAnEditionLinksToIsKeptAfterCollection() throws Exception {
        GarbageCollector.sharedGarbageCollector();
        Path feed = folder.getRoot().toPath();
        // Both hosts are the same, so this is a plain copy into a folder that the test may change.
        copyFeed(feed, "127.0.0.1:8321", "127.0.0.1:8321");
        // A file under pp-shared-assets is added and listed in the manifest right after style.css,
        // so the download fetches it with the rest.
        Files.createDirectories(feed.resolve("edition1/pp-shared-assets"));
        Files.write(feed.resolve("edition1/pp-shared-assets/fonts.css"), "body{}".getBytes(StandardCharsets.UTF_8));
        Path manifest = feed.resolve("edition1/cache.manifest");
        Files.write(manifest, new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
                .replace("style.css\n", "style.css\npp-shared-assets/fonts.css\n").getBytes(StandardCharsets.UTF_8));
        // An edition of its own, which no earlier test left in the collector's queue.
        Path opds = feed.resolve("opds.xml");
        // e.g. an id edition-2026-11 becomes gc-<nanoTime>-2026-11.
        Files.write(opds, new String(Files.readAllBytes(opds), StandardCharsets.UTF_8)
                .replace("<id>edition-", "<id>gc-" + System.nanoTime() + "-").getBytes(StandardCharsets.UTF_8));
        final Document document = load(feed.toFile()).get(1);
        PPFileURLCache cache = (PPFileURLCache) document.cache;
        URL staleURL = new URL(document.sourceURL(), "old/stale.html");
        cache.setData("old".getBytes(StandardCharsets.UTF_8), staleURL);
        File stale = new File(cache.filePathForURL(staleURL));

        document.authoriseAndDownload();
        // Waits for both the finished download and the collector's removal of the stale file; the
        // linked shared file must still read body{}.
        waitFor(() -> document.state() == 5 && !stale.exists());
        File linked = new File(cache.filePathForURL(new URL(document.sourceURL(), "pp-shared-assets/fonts.css")));
        assertEquals("body{}", new String(Files.readAllBytes(linked.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void privateEditionNeedingAuthorisationIsDropped() throws Exception {
        Path feed = folder.getRoot().toPath();
        copyFeed(feed, "127.0.0.1:8321", "127.0.0.1:8321");
        Path opds = feed.resolve("opds.xml");
        // The private category goes before each buy link, so only an entry that is sold becomes
        // private, here the December one.
        String text = new String(Files.readAllBytes(opds), StandardCharsets.UTF_8).replace(
                "<link rel=\"http://opds-spec.org/acquisition/buy\"",
                "<category scheme=\"http://schema.pugpig.com/attributes\" term=\"private\"/><link rel=\"http://opds-spec.org/acquisition/buy\"");
        Files.write(opds, text.getBytes(StandardCharsets.UTF_8));

        // The manager keeps both entries; only the filter for available documents drops the
        // private one that needs authorisation.
        assertEquals(2, load(feed.toFile()).size());
        ArrayList<Document> available = PPDocumentManagerFilters.availableDocuments();
        assertEquals(1, available.size());
        assertEquals("November 2026", available.get(0).name());
        // The edition that is left has no subtitle category.
        assertNull(PPDocumentManagerFilters.availableDocuments().get(0).categoryWithScheme("http://schema.pugpig.com/subtitle"));
    }
}
