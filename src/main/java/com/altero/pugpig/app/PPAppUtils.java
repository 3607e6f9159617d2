/*
 * Helpers for notifications and deep links. All of them work from Application.context() except the
 * channel lookup, which takes a context. showNotification builds on the channel from
 * getNotificationChannelId and, when given a URI, on the PendingIntent from deepLinkPendingIntent.
 */
package com.altero.pugpig.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.products.lib.R;

public class PPAppUtils {
    private static final String CHANNEL_ID = "pugpig_notifications";

    /**
     * The app's notification channel, created on first use.
     */
    public static String getNotificationChannelId(Context context) {
        // Channels exist only from Android O; below that, the id is still returned and
        // NotificationCompat ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing. The system keeps an existing channel's
            // importance, so the settings here take effect on first creation only.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return CHANNEL_ID;
    }

    public static int applicationIcon() {
        return R.drawable.app_icon;
    }

    /**
     * Opens the app's own URL, such as pugpig://content?editionID=..., in the app.
     */
    public static PendingIntent deepLinkPendingIntent(String url) {
        Context context = Application.context();
        // setPackage keeps the VIEW intent inside this app instead of offering it to other
        // handlers of the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        // NEW_TASK is needed because the intent may fire from outside an activity; CLEAR_TOP
        // brings an existing instance of the target forward and drops the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The URL's hash as request code gives each URL its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when the same URL is used again.
        return PendingIntent.getActivity(context, url.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A preview build carries an application id ending in ".preview".
     */
    public static boolean isPreviewApplication() {
        // For example, "a.b.reader.preview" counts as a preview build and "a.b.reader" does not.
        return Application.context().getPackageName().endsWith(".preview");
    }

    public static void showNotification(int id, String title, String text, Object extras, Uri launchUri) {
        Context context = Application.context();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context))
                .setSmallIcon(applicationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // Without a URI the notification has no tap action. Posting again with the same id
        // replaces the earlier notification.
        if (launchUri != null) {
            builder.setContentIntent(deepLinkPendingIntent(launchUri.toString()));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
