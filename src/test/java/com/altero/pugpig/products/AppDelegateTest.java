/*
 * Runs app-level jobs through AppDelegate against a temporary copy of the stub feed whose edition
 * ids carry a per-run prefix. The jobs are loading the feed when the network returns, skipping a
 * private edition at start, choosing between two configured feeds, opening global search, routing
 * internal links and archiving old downloads during a catalogue load. Before each test the copy is
 * served on a free port and made the active catalogue. One test also starts a second server on the
 * fixed port 8321 for the configured feeds.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.TableView;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.util.ConditionLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.FeedServer;

/**
 * The app's own jobs, through the AppDelegate, against a copy of the sample feed whose editions
 * have ids of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private com.sun.net.httpserver.HttpServer server;
    /**
     * Prefix put in front of the edition ids of this run's copy, so that documents other tests
     * registered under the sample's ids are not mistaken for these.
     */
    private String prefix;

    @Before
    public void serveACopy() throws Exception {
        Path feed = folder.getRoot().toPath();
        DocumentsTest.copyFeed(feed, "127.0.0.1:8321", "127.0.0.1:8321");
        // nanoTime makes the prefix differ on every setup, so each test's editions are new to the
        // shared DocumentManager.
        prefix = "app-" + System.nanoTime() + "-";
        Path opds = feed.resolve("opds.xml");
        // Every "<id>edition-" becomes "<id>app-<nanos>-", so the sample's "edition-2026-11" is
        // found below as prefix + "2026-11".
        Files.write(opds, new String(Files.readAllBytes(opds), StandardCharsets.UTF_8)
                .replace("<id>edition-", "<id>" + prefix).getBytes(StandardCharsets.UTF_8));
        server = FeedServer.start(0, feed.toFile());
        // Makes the copy the active catalogue and waits for its load and download to end.
        ReaderTest.readFrom(server);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static AppDelegate app() {
        return (AppDelegate) Application.delegate();
    }

    /**
     * Sets the active network on the shadow connectivity manager and announces the change the way
     * the platform does; idling the main looper delivers the broadcast before the method returns.
     */
    private static void setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFeedLoadsWhenTheNetworkComesBack() throws Exception {
        // Going through "no network" first makes the next call a change from offline to connected
        // Wi-Fi.
        setNetwork(null);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Passes once the reload that followed the return of the network has registered the
        // prefixed November edition.
        DocumentsTest.waitFor(() -> DocumentManager.sharedManager().documentWithUuid(prefix + "2026-11") != null);
    }

    @Test
    public void aPrivateEditionTheReaderMayNotOpenIsNotOpenedAtStart() throws Exception {
        Path opds = folder.getRoot().toPath().resolve("opds.xml");
        // Marks every edition that has a buy link as private by inserting the category just before
        // that link.
        Files.write(opds, new String(Files.readAllBytes(opds), StandardCharsets.UTF_8).replace(
                "<link rel=\"http://opds-spec.org/acquisition/buy\"",
                "<category scheme=\"http://schema.pugpig.com/attributes\" term=\"private\"/><link rel=\"http://opds-spec.org/acquisition/buy\"")
                .getBytes(StandardCharsets.UTF_8));
        // A second later than the copy that the setup loaded, so that the server does not answer 304.
        opds.toFile().setLastModified(System.currentTimeMillis() + 1000);
        DocumentViewController reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        DocumentsTest.waitFor(() -> reader.currentDocument() != null);
        // The edition opened at start is November, not the private one.
        assertEquals(prefix + "2026-11", reader.currentDocument().uuid());
    }

    @Test
    public void withTwoFeedsTheStartShowsThePickerAndARowOpensThatFeedsNewestEdition() throws Exception {
        // The feeds that Config.plist names, none of them chosen yet.
        com.sun.net.httpserver.HttpServer configured = FeedServer.start(8321, new java.io.File("stubs/feed"));
        // The server on port 8321 answers for the configured feed URLs, as the endpoint assertion
        // at the end shows.
        try {
            // Lets work still queued on the main looper finish before the preferences are wiped.
            shadowOf(Looper.getMainLooper()).idle();
            // commit writes synchronously, so the cleared feed choice is in place before the
            // activity starts.
            Application.preferences().edit().clear().commit();
            DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
            ActivityController<DocumentViewController> start = Robolectric.buildActivity(DocumentViewController.class).setup();
            // With no feed chosen, the start hands over to the feed picker instead of opening an
            // edition.
            Intent shown = ReaderTest.lastStarted();
            assertEquals(FeedPickerViewController.class.getName(), shown.getComponent().getClassName());
            // The picker is built from the very intent the reader sent, so it receives that
            // intent's extras.
            FeedPickerViewController picker = Robolectric.buildActivity(FeedPickerViewController.class, shown).setup().get();
            TableView feeds = picker.findViewById(com.altero.pugpig.products.lib.R.id.feedPickerTableView);
            assertEquals(2, feeds.getAdapter().getCount());
            // Row 1 is the second configured feed; its first child shows the feed's name.
            ViewGroup weekly = (ViewGroup) feeds.getAdapter().getView(1, null, feeds);
            assertEquals("Weekly", ((TextView) weekly.getChildAt(0)).getText().toString());

            // Tapping the row loads that feed and sets the edition being read, which the wait
            // below watches for.
            feeds.performItemClick(weekly, 1, 1);
            DocumentsTest.waitFor(() -> DocumentManager.sharedManager().currentlyReadingDocument() != null);
            // The intent started by the pick is handed to the activity built at the start, not to
            // a new one.
            start.newIntent(ReaderTest.lastStarted());
            assertEquals("weekly-2026-50", start.get().currentDocument().uuid());
            // The active endpoint now points at the weekly feed on the fixed port.
            assertEquals("http://127.0.0.1:8321/weekly.xml", app().activeEndpoint());
        } finally {
            configured.stop(0);
        }
    }

    @Test
    public void theGlobalSearchIconOpensTheCataloguesSearchWithTheSubscribeMessage() throws Exception {
        DocumentViewController reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        DocumentsTest.waitFor(() -> reader.currentDocument() != null);
        // handleIconClick returns true when the icon's action was handled.
        assertTrue(reader.handleIconClick("globalsearch"));
        GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class, ReaderTest.lastStarted()).setup().get();
        // The search URL is read from a private static field, so the assertion checks that it was
        // built from this run's server port.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/search.html",
                ReflectionHelpers.<java.net.URL>getStaticField(GlobalSearchViewController.class, "globalSearchUrl").toString());
        TextView message = (TextView) ReaderTest.visibleWithText(search.getWindow().getDecorView(),
                Application.context().getString(com.altero.pugpig.products.lib.R.string.pugpig_label_globalsearch_authorise));
        // The subscribe message must not be drawn in the panel's background colour, or it could
        // not be seen.
        assertNotEquals(ViewUtils.getBackgroundColor(search.view()), message.getCurrentTextColor());
    }

    /**
     * Passes a string through the app's internal URL router and returns whether the router handled
     * it.
     */
    private static boolean route(String link) {
        return app().routeInternalAppURL(com.altero.pugpig.util.URLUtils.URLWithString(link));
    }

    @Test
    public void thePreviewFeedLinkReadsTheFirstFeedWithItsCode() {
        assertTrue(route("pugpig://previewfeed?code=abc"));
        // The code becomes the query of the first configured feed on the fixed port, and that URL
        // becomes the active endpoint.
        assertEquals("http://127.0.0.1:8321/opds.xml?code=abc", app().activeEndpoint());
    }

    @Test
    public void theScrapbookAndSubscribeLinksOpenTheScrapbookAndTheStoresPurchase() {
        // Drains the activities started so far, so the check below sees only the one that the
        // scrapbook link starts.
        ReaderTest.lastStarted();
        assertTrue(route("pugpig://scrapbook"));
        assertEquals(ScrapbookingViewController.class.getName(), ReaderTest.lastStarted().getComponent().getClassName());
        assertTrue(route("pugpig://subscribe"));
        // The subscribe link is checked through the log line of the purchase it starts.
        assertTrue(BackgroundDownloadTest.logged("AppStore stand-in: purchase of subscription-monthly started"));
    }

    @Test
    public void aCatalogueLoadArchivesEditionsOlderThanTheCleanupDuration() throws Exception {
        // A fresh load of the active endpoint; index 1 is the prefixed November edition.
        Document november = new DocumentsTest().reload(app().activeEndpoint()).get(1);
        // The collector ends its round over the download only after the load has archived it.
        ConditionLock collector = ReflectionHelpers.getField(GarbageCollector.sharedGarbageCollector(), "gcLock");
        // Holding gcLock keeps the collector waiting until the block ends.
        collector.lock();
        try {
            november.download();
            // Waits for the download to reach state 5 before its cached file is backdated.
            DocumentsTest.waitFor(() -> november.state() == 5);
            // Backdates the cached feed file by 30 days (30 × 24 × 3,600,000 ms), well past the
            // seven days set next.
            new java.io.File(november.cache().cacheURLForURL(november.sourceURL()).getPath())
                    .setLastModified(System.currentTimeMillis() - 30L * 24 * 3600000);
            app().setAutoArchiveDuration(7);
            // No edition is left marked as being read before the reload.
            DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

            app().loadActiveFeed(false);
            // The load itself takes the old download back to state 0 while the collector is still
            // held.
            DocumentsTest.waitFor(() -> DocumentManager.sharedManager().documentWithUuid(prefix + "2026-11").state() == 0);
        } finally {
            // Releases the collector even if the wait fails, so it cannot stay blocked for later
            // tests.
            collector.unlock();
        }
        DocumentsTest.settle();
        // After all pending work, including the collector's delayed round, has settled, the
        // edition is still at 0.
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid(prefix + "2026-11").state());
    }
}
