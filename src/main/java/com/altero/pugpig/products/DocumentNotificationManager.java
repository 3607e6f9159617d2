/*
 * Shows one system notification per observed Document and updates it as the document's download
 * progress and state change. notify registers this manager as an observer of a document's
 * "downloadProgress" and "state" keys, but only when download notifications and the doc picker are
 * both enabled. Each change then reaches observeValueForKeyPath, which rebuilds the notification
 * from the document's current state and posts it under an id derived from the document UUID. A
 * document in the clearing state, or one whose download was cancelled, is passed to cancel, which
 * removes its observers and its notification. The shared instance and its lazily fetched
 * NotificationManager are reused across calls.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Displays notifications showing the download progress for each Document
 */
public class DocumentNotificationManager
{
    // Indexed by document state
    private static final String[] stateTexts = {
            PPStringUtils.get(R.string.pugpig_download_notification_new),
            PPStringUtils.get(R.string.pugpig_download_notification_updated),
            PPStringUtils.get(R.string.pugpig_download_notification_authorising),
            PPStringUtils.get(R.string.pugpig_download_notification_downloading),
            PPStringUtils.get(R.string.pugpig_download_notification_processing),
            PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
            PPStringUtils.get(R.string.pugpig_download_notification_clearing),
            PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation),
    };

    /**
     * Ids of notifications last posted as ongoing, meaning the downloading, processing or
     * authorising states. Each post adds or removes the id, and cancel removes it. Backed by a
     * ConcurrentHashMap.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    private static DocumentNotificationManager sharedInstance;
    private NotificationManager notifyManager;
    /**
     * UUIDs of the documents this manager currently observes. It keeps addObservedDocument and
     * removeObservedDocument idempotent, and observeValueForKeyPath ignores changes from documents
     * not in it.
     */
    private final Set<String> documentUUIDs = new HashSet<>();

    private void addObservedDocument(@NonNull Document document)
    {
        // Skipping documents already observed keeps a second notify call from registering the same
        // observers twice.
        if (documentUUIDs.contains(document.uuid())) {
            return;
        }
        document.addObserver(this, "downloadProgress", 0, null);
        document.addObserver(this, "state", 0, null);
        documentUUIDs.add(document.uuid());
    }

    /**
     * Creates a builder preset for the downloading state, titled with stateTexts[3] and showing
     * the document name, with a tap action that deep-links to that edition. Returns null when no
     * application context exists, and observeValueForKeyPath then skips the update.
     */
    private NotificationCompat.Builder builder(@NonNull Document document)
    {
        Context context = Application.context();
        if (context == null) {
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PPAppUtils.getNotificationChannelId(context));

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());
        builder.setContentTitle(stateTexts[3])
                .setContentText(document.name())
                .setSmallIcon(R.drawable.downloading)
                .setLargeIcon(largeIcon)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", android.graphics.Color.WHITE))
                .setGroup("DocumentNotification")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setDefaults(0)
                .setContentIntent(PPAppUtils.deepLinkPendingIntent(PPStringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));
        return builder;
    }

    /**
     * Using the UUID's hash means repeated posts for one document replace the same notification,
     * and cancel can find it again without any stored mapping.
     */
    private int documentNotificationId(@NonNull Document document) {
        return document.uuid().hashCode();
    }

    /**
     * Fetches the system NotificationManager once and caches it. While Application.context() is
     * null it returns null without caching anything, so a later call can still succeed.
     */
    private NotificationManager notificationManager()
    {
        if (notifyManager == null) {
            Context context = Application.context();
            if (context == null) {
                return null;
            }
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifyManager;
    }

    private void removeObservedDocument(@NonNull Document document)
    {
        if (!documentUUIDs.contains(document.uuid())) {
            return;
        }
        document.removeObserver(this, "downloadProgress");
        document.removeObserver(this, "state");
        documentUUIDs.remove(document.uuid());
    }
	
	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
		return sharedInstance;
	}

    /**
     * Stops observing the document, then removes its notification and its id from notificationIds.
     * If the NotificationManager can't be obtained it returns before doing any of this, and the
     * document stays observed.
     */
    public void cancel(@NonNull Document document)
    {
        NotificationManager nm = notificationManager();
        if (nm == null) {
            return;
        }
        removeObservedDocument(document);
        int notificationId = documentNotificationId(document);
        nm.cancel(notificationId);
        notificationIds.remove(notificationId);
    }

	public void notify(@NonNull Document document) {
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
	}

    /**
     * Start tracking documents that are downloading
     */
    public void notifyAllDownloading()
    {
        for (Document document : DocumentManager.sharedManager().documents()) {
            // State 3 is the state whose stateTexts entry is the downloading text.
            if (document.state() == 3) {
                notify(document);
            }
        }
    }

    /**
     * Callback for the key paths registered in addObservedDocument. The key path is not used,
     * because every change rebuilds the whole notification from the document's current state.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        Document document = (Document) object;
        NotificationManager notifyManager = notificationManager();
        NotificationCompat.Builder builder = builder(document);
        // This drops changes from documents already removed by cancel, and drops updates while no
        // context is available.
        if (!documentUUIDs.contains(document.uuid()) || notifyManager == null || builder == null) {
            return;
        }

        boolean ongoing = false;
        if (document.state() == 3) {
            // Progress is clamped into [0, 1] and shown as a percentage: 0.456 gives 45, -0.2
            // gives 0, and 1.3 gives 100.
            float fraction = Math.min(Math.max(0, document.downloadProgress()), 1);
            builder.setProgress(100, (int)(fraction * 100), false);
            builder.setAutoCancel(false);
            ongoing = true;
        } else if (document.state() == 4 || document.state() == 2) {
            builder.setProgress(0, 0, true);
            builder.setAutoCancel(false);
            ongoing = true;
        } else {
            // Any other state ends the notification: the bar is removed, the icon becomes static
            // and tapping dismisses it.
            builder.setSmallIcon(R.drawable.download_anim0);
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
        }

        // A document back in state 0 after a failed download gets the failure title instead of its
        // state text.
        if (document.state() == 0 && PPDocumentUtils.downloadFailed(document)) {
            builder.setContentTitle(PPStringUtils.get(R.string.pugpig_download_notification_failed));
        } else {
            // stateTexts has eight entries, so the state must be between 0 and 7 here.
            builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
        }

        try {
            int notificationId = documentNotificationId(document);
            notifyManager.notify(notificationId, builder.build());
            if (ongoing) {
                notificationIds.add(notificationId);
            } else {
                notificationIds.remove(notificationId);
            }

            // The notification is posted first and then cancelled for a clearing document or a
            // cancelled download, so these cases end with no notification and no observers.
            if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) {
                cancel(document);
            }
        } catch (Exception e) {
            PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
        }
    }
}
