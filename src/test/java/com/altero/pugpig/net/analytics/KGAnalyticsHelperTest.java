/*
 * Drives KGAnalyticsHelper through download notifications and records the analytics events it
 * sends. A first helper sees an automatic download start twice. A second helper, created as if in
 * a new process after the first is detached, sees one more start and two successes. Together the
 * two lists show that each event goes out once per edition, even across the restart.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsHelperTest {
    /**
     * Serves and loads the stub feed; its server is stopped after each test.
     */
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /**
     * Keeps only the event names, in call order, so the test can compare the whole sequence.
     */
    static class Recorder extends KGAnalytics {
        final ArrayList<String> events = new ArrayList<>();

        @Override
        protected void track(String event, Object... details) {
            events.add(event);
        }
    }

    @Test
    public void startAndEndAreTrackedOncePerEditionAcrossARestart() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        // Detaches whatever shared helper earlier tests left, so that it does not also react to
        // the notifications below.
        NotificationCenter.removeObserver(KGAnalyticsHelper.sharedInstance(), null, null);

        Recorder before = new Recorder();
        KGAnalyticsHelper first = KGAnalyticsHelper.createSharedInstanceWithAnalytics(before);
        first.markAutomaticDocumentDownload(edition);
        NotificationCenter.postNotificationName(Document.DownloadDidStartNotification, edition, null);
        // The repeated start adds nothing: the list still holds only one pair.
        NotificationCenter.postNotificationName(Document.DownloadDidStartNotification, edition, null);
        assertEquals(Arrays.asList("AutoDownloadStart", "DownloadStart"), before.events);

        // A new process: the helper starts again from its saved state.
        NotificationCenter.removeObserver(first, null, null);
        Recorder after = new Recorder();
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(after);
        NotificationCenter.postNotificationName(Document.DownloadDidStartNotification, edition, null);
        NotificationCenter.postNotificationName(Document.DownloadDidSucceedNotification, edition, null);
        NotificationCenter.postNotificationName(Document.DownloadDidSucceedNotification, edition, null);
        // The start posted here is not tracked again, and the two successes give only one pair of
        // end events.
        assertEquals(Arrays.asList("AutoDownloadEnd", "DownloadEnd"), after.events);
    }
}
