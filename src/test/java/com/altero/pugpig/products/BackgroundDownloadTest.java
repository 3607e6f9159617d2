/*
 * Exercises DownloadService and the download notifications on the stub feed. runService builds a
 * download URI, runs the service's work on its own thread and waits until the work returns. logged
 * then searches the captured log for the lines that the service and the analytics write. The tests
 * cover a push-triggered download deferred by the automatic-download settings, a direct download
 * that goes ahead, an unreadable URI, a paid edition with no preview, and the progress and
 * completion notifications.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    /**
     * Appends the query to the download URI, so "editionID=edition-2026-11" asks for that edition.
     */
    private void runService(String query) throws Exception {
        runService(Uri.parse("pugpig://download?" + query));
    }

    private void runService(Uri data) throws Exception {
        final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final Intent intent = new Intent().setData(data);
        // A one-element array lets the lambda set the flag from the other thread while the test
        // thread polls it through waitFor.
        final boolean[] done = {false};
        new Thread(() -> {
            service.onHandleWork(intent);
            done[0] = true;
        }).start();
        DocumentsTest.waitFor(() -> done[0]);
    }

    /**
     * True when any captured log message contains the text; lines written earlier in the same test
     * also count.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void serviceDownloadsAnEditionOrDefersAPushWhenNotAllowed() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        // Makes the loaded feed the active one, so the service looks editions up in it.
        ReaderTest.resetActiveEndpoint("http://127.0.0.1:" + feed.server.getAddress().getPort() + "/opds.xml");
        // Starts from state 0, whatever earlier tests downloaded.
        if (edition.state() != 0) edition.clearContent();

        appDelegate().setAllowWifiAutomaticDownloads(false);
        appDelegate().setAllowMobileAutomaticDownloads(false);
        // With both automatic downloads off, a push-triggered request is deferred: nothing is
        // downloaded and the deferral is logged.
        runService("editionID=edition-2026-11&triggered_by_push=true");
        assertEquals(0, edition.state());
        assertTrue(logged("Analytics: BackgroundDownloadDeferred"));

        // Without triggered_by_push, the same edition downloads regardless of those settings and
        // is in state 5 by the time the work returns.
        runService("editionID=edition-2026-11");
        assertEquals(5, edition.state());

        // An address the service cannot read fails, and the work still ends.
        runService(Uri.parse("pugpig:download"));
        // The exception is logged rather than thrown out of the work.
        assertTrue(logged("failed with exception"));
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void paidEditionIsRefusedWhenUnpaid() throws Exception {
        // Without its preview, the paid edition has nothing that may be downloaded.
        java.nio.file.Path copy = folder.getRoot().toPath();
        DocumentsTest.copyFeed(copy, "127.0.0.1:8321", "127.0.0.1:8321");
        java.nio.file.Path opds = copy.resolve("opds.xml");
        // Removes every sample acquisition link, so the paid edition has no preview.
        java.nio.file.Files.write(opds, new String(java.nio.file.Files.readAllBytes(opds), "UTF-8")
                .replaceAll("<link rel=\"http://opds-spec.org/acquisition/sample\"[^>]*/>", "").getBytes("UTF-8"));
        // Index 0 in this copy is the paid edition.
        Document paid = feed.load(copy.toFile()).get(0);
        ReaderTest.resetActiveEndpoint("http://127.0.0.1:" + feed.server.getAddress().getPort() + "/opds.xml");
        // A preview that an earlier start downloaded goes.
        if (paid.state() != 0) paid.clearContent();
        // Precondition: the paid edition cannot be downloaded automatically.
        assertFalse(PPDocumentUtils.canDownloadAutomatically(paid));
        // Both settings are on, so the refusal below cannot come from them.
        appDelegate().setAllowWifiAutomaticDownloads(true);
        appDelegate().setAllowMobileAutomaticDownloads(true);
        runService("editionID=edition-2026-12&triggered_by_push=true");
        // The push request does not complete the download, and the analytics record the
        // authorisation failure.
        assertNotEquals(5, paid.state());
        assertTrue(logged("Analytics: BackgroundPushFailed FailedToAuth"));
    }

    /**
     * Called on each change of the observed key path; each call copies every notification
     * currently posted, so the list grows with each progress step.
     */
    public static class NotificationWatcher {
        final ArrayList<Notification> seen = new ArrayList<>();

        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            NotificationManager manager = (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
            seen.addAll(shadowOf(manager).getAllNotifications());
        }
    }

    @Test
    public void notificationShowsProgressThenDone() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        if (edition.state() != 0) edition.clearContent();
        // Registers the edition with the notification manager before its download, so that
        // progress is shown for it.
        DocumentNotificationManager.sharedManager().notify(edition);
        NotificationWatcher watcher = new NotificationWatcher();
        edition.addObserver(watcher, "downloadProgress", 0, null);
        edition.download();
        DocumentsTest.waitFor(() -> edition.state() == 5);
        edition.removeObserver(watcher, "downloadProgress");

        // The last copy taken while the progress changed holds the progress notification.
        Notification progress = watcher.seen.get(watcher.seen.size() - 1);
        assertEquals("Downloading…", shadowOf(progress).getContentTitle().toString());
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        NotificationManager manager = (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished notification is looked up under the hash code of the edition's uuid, the id
        // it is posted with.
        Notification done = shadowOf(manager).getNotification(edition.uuid().hashCode());
        assertEquals("Download complete", shadowOf(done).getContentTitle().toString());
        assertEquals("November 2026", shadowOf(done).getContentText().toString());
    }
}
