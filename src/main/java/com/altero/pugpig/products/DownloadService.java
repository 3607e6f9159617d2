/*
 * Runs queued background work that refreshes the OPDS feed and then downloads one document: either
 * the edition named by the work URI's editionID, or the most recent document. onHandleWork marks
 * the service busy and calls downloadDocument, which finishes asynchronously in the feed callback.
 * onHandleWork then blocks the worker thread until signalCompletion clears the busy flag. Once a
 * document is chosen, exitAfterDocumentDownload polls it every 500 ms and starts its download at
 * most once. Polling stops when the document is downloaded or clearing, when it stalls for a
 * minute, or when the job is stopped. Every exit path calls signalCompletion, which releases the
 * blocked worker.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

/**
 * One instance can handle several work items in turn, so downloadDocument resets the per-download
 * fields below at the start of each item.
 */
public class DownloadService extends PPSafeJobIntentService {
    /**
     * With 500 ms polling, this is about 120 unchanged readings in a row.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60; // Wait 1 minute before aborting downloads
    /**
     * With one attempt allowed, a document that returns to state 0 or 1 after its download was
     * started makes startedDownloadingDocument fail rather than retry.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;
    private Document document;
    private int downloadAttempts;
    /**
     * Time at which progress was first seen unchanged; null while progress is moving.
     */
    private Date lastProgressUnchanged;
    private float lastProgress;
    private boolean triggeredByPush = false;
    /**
     * elapsedRealtime of the last progress log line, used to log about once every 30 seconds at
     * most.
     */
    private long lastProgressReportedTime;
    /**
     * Guards busyFlag, which is true from the start of onHandleWork until signalCompletion, and
     * which waitUntilIdle waits on.
     */
    private ConditionLock busyLock = new ConditionLock();
    private boolean busyFlag = false;
    private String serviceId;

    public DownloadService() {
        // Hex hash used to tell instances apart in log lines.
        serviceId = Integer.toHexString(hashCode());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("DownloadService[%s]: Service created", serviceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("DownloadService[%s]: Service finished", serviceId);
        // Releases any worker still waiting in onHandleWork when the service is torn down.
        signalCompletion();
    }

    private void downloadDocument(Uri uri) {
        String editionId = null;
        document = null;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        // Starting at -1 makes the first progress reading count as a change, so the stall timer
        // can only start from the second poll.
        lastProgress = -1;
        if (uri != null) {
            editionId = uri.getQueryParameter("editionID");
        }
        triggeredByPush = uri != null && uri.getBooleanQueryParameter("triggered_by_push", false);

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if (triggeredByPush) {
            PPLog.Log("DownloadService[%s]: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                    serviceId, NetworkReachability.networkReachabilityState(),
                    (appDelegate.allowMobileAutomaticDownloads() ? "Y" : "N"),
                    (appDelegate.allowWifiAutomaticDownloads() ? "Y" : "N"));
            // Download is allowed when both kinds of automatic download are enabled, whatever the
            // network, or when the enabled kind matches the current network. With only Wifi
            // allowed and the state Mobile, all three terms are false and the download is
            // deferred.
            boolean canDownload = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads()) ||
                                  (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) ||
                                  (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);
            if (!canDownload) {
                PPLog.Log("DownloadService[%s]: Not allowed to use network, aborting", serviceId);
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                signalCompletion();
                return;
            }
        }

        URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            PPLog.Log("DownloadService[%s]: No endpoint found, aborting", serviceId);
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            }
            signalCompletion();
            return;
        }

        final String editionID = editionId;
        PPLog.Log("DownloadService[%s]: Updating OPDS %s", serviceId, url.toString());
        // The rest of the work runs in this callback once the feed update ends. downloadDocument
        // returns at once, and onHandleWork keeps blocking until signalCompletion is called.
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int statusCode, Exception e) {
                PPLog.Log("DownloadService[%s]: OPDS updated", serviceId);
                appDelegate.setOPDSUpdated(url, e);
                DocumentManager.sharedManager().resumeDownloads();
                Document document = null;
                // An explicit edition id takes priority. Without one, the most recent document is
                // used only when the manager holds any documents; otherwise document stays null.
                if (editionID != null) {
                    document = DocumentManager.sharedManager().documentWithUuid(editionID);
                } else if (DocumentManager.sharedManager().documents().size() > 0) {
                    PPLog.Log("DownloadService[%s]: No edition ID specified, fetching latest document", serviceId);
                    document = DocumentManager.sharedManager().mostRecentDocument();
                }

                // When automatic download isn't possible, the branches below log the reason and,
                // for push-triggered work, record it: missing document, state 5 (already
                // downloaded), authorisation required, or unknown.
                if (PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPLog.Log("DownloadService[%s]: Automatically downloading edition '%s'", serviceId, document.uuid());
                    // Stored on the service so the polling loop can read it across Handler posts.
                    DownloadService.this.document = document;
                    DownloadService.this.exitAfterDocumentDownload();
                } else {
                    if (document == null) {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, (editionID != null) ? editionID : "(null)", "could not be found");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                        }
                    } else if (document.state() == 5) {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, document.uuid(), "is already downloaded");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                        }
                    } else if (document.requiresAuthorisation()) {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s (%s preview)", serviceId, document.uuid(), "access denied", (PPDocumentUtils.hasPreview(document) ? "has" : "no"));
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                        }
                    } else {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, document.uuid(), "unknown error");
                        if (triggeredByPush) {
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                        }
                    }
                    DownloadService.this.signalCompletion();
                }
            }
        });
    }

    public static void enqueueWork(Context context, Uri uri) {
        PPLog.Log("DownloadService: enqueueWork: %s", uri);
        Intent intent = new Intent(context, DownloadService.class)
                .setData(uri);
        // Every call passes the same fixed job id, and the URI as intent data, which onHandleWork
        // reads back with getData.
        enqueueWork(context, DownloadService.class, 102, intent);
    }

    /**
     * Each poll checks the exit conditions in order: no document, state 5, state 6, a failed
     * download start, a stall, or a stopped job. Any of these calls signalCompletion and ends the
     * loop.
     */
    private void exitAfterDocumentDownload() {
        if (document == null ) {
            PPLog.Log("DownloadService[%s]: No document, aborting", serviceId);
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            }
            signalCompletion();
            return;
        } else if (document.state() == 5) {
            PPLog.Log("DownloadService[%s]: Downloaded %s, finished", serviceId, document.uuid());
            signalCompletion();
            return;
        } else if (document.state() == 6) {
            PPLog.Log("DownloadService[%s]: Document %s is clearing, aborting", serviceId, document.uuid());
            signalCompletion();
            return;
        } else if (!startedDownloadingDocument()) {
            PPLog.Log("DownloadService[%s]: Unable start downloading document %s, aborting", serviceId, document.uuid());
            signalCompletion();
            return;
        } else if (!makingProgress()) {
            PPLog.Log("DownloadService[%s]: Stalled %s, aborting", serviceId, document.uuid());
            signalCompletion();
            return;
        } else if (isStopped()) {
            PPLog.Log("DownloadService[%s]: suspending because job reports stopped", serviceId);
            signalCompletion();
            return;
        } else if (lastProgressUnchanged == null && SystemClock.elapsedRealtime() - lastProgressReportedTime > 30 * 1000) {
            PPLog.Log("DownloadService[%s]: Downloading %s, state: %d, progress: %f", serviceId, document.uuid(), document.state(), document.downloadProgress());
            lastProgressReportedTime = SystemClock.elapsedRealtime();
        }

        // Poll again while the job is still busy
        if (busyFlag) {
            // The next poll is posted 500 ms later on a Handler for the current thread's Looper.
            // Once busyFlag is cleared, no further poll is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitAfterDocumentDownload();
                }
            }, 500);
        } else {
            PPLog.Log("DownloadService[%s]: suspending because job was stopped", serviceId);
        }
    }

    /**
     * Returns false only after progress has stayed equal for NO_PROGRESS_TIMEOUT seconds. A change
     * resets the timer, the first equal reading starts it, and later equal readings compare
     * elapsed whole seconds. For example, if progress sticks at 0.4, the first poll at least 60
     * seconds after that reading returns false.
     */
    private boolean makingProgress() {
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
        } else if (lastProgressUnchanged == null) {
            lastProgressUnchanged = new Date();
        } else {
            long seconds = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (seconds >= NO_PROGRESS_TIMEOUT) {
                PPLog.Log("DownloadService[%s]: Reached no progress download timeout (%d seconds) for %s ", serviceId, seconds, document.uuid());
                return false;
            }
        }

        return true;
    }
    
    /**
     * Clears busyFlag under the lock and wakes every waiter, which lets onHandleWork's second
     * waitUntilIdle call return.
     */
    private void signalCompletion() {
        try {
            busyLock.lock();
            busyFlag = false;
            busyLock.signalAll();
        } finally {
            busyLock.unlock();
        }
    }

    /**
     * Outside states 0 and 1 it returns true without doing anything. In those states it starts a
     * download tagged as push- or user-requested, unless MAX_DOWNLOAD_ATTEMPTS is used up. An
     * exception counts as a failed start.
     */
    private boolean startedDownloadingDocument() {
        try {
            if (document.state() == 0 || document.state() == 1) {
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS) {
                    PPLog.Log("DownloadService[%s]: Reached max download attempts (%d) for %s ", serviceId, downloadAttempts, document.uuid());
                   
                    return false;
                }
                downloadAttempts++;
                PPLog.Log("DownloadService[%s]: Downloading %s", serviceId, document.uuid());
                if (triggeredByPush) {
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                } else {
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
                }
            }
        } catch (Exception e) {
            PPLog.Log("DownloadService[%s]: Download error: %s ",  serviceId, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Blocks until busyFlag is false, then sets it to the given value. onHandleWork calls it with
     * true to claim the service, and with false to wait for the current item to end. The finally
     * block sets the flag even if the wait ends with an exception.
     */
    private void waitUntilIdle(boolean newBusyFlagValue) {
        try {
            busyLock.lock();
            while (busyFlag) {
                busyLock.await();
            }
        } finally {
            busyFlag = newBusyFlagValue;
            busyLock.unlock();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        long startTime = SystemClock.elapsedRealtime();
        PPLog.Log("DownloadService[%s]: onHandleWork: %s", serviceId, intent);
        waitUntilIdle(true);
        try {
            downloadDocument(intent.getData());
        } catch (Exception e) {
            PPLog.Log("DownloadService[%s]: failed with exception %s", serviceId, e.toString());
            // Nothing else will signal the item's end.
            signalCompletion();
        }
        // Blocks this worker thread until the polling loop or an abort path calls
        // signalCompletion, then leaves busyFlag false for the next item.
        waitUntilIdle(false);
        PPLog.Log("DownloadService[%s]: work handled in %d sec", serviceId, (SystemClock.elapsedRealtime() - startTime) / 1000);
    }
}
