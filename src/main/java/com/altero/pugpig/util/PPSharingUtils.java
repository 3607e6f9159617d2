/*
 * Builds a mail intent with recipients, subject, body and optional attachments, and shows it
 * through a system chooser.
 */
package com.altero.pugpig.util;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

public class PPSharingUtils {
    /**
     * Offers an e-mail with the files attached to the apps that send mail.
     */
    public static void composeEmail(String[] to, String subject, String body, ArrayList<Uri> attachments) {
        // No attachments gives a single send. Otherwise the multiple-send action is used so that
        // EXTRA_STREAM can carry a list, even when it holds only one item.
        Intent intent = new Intent(attachments == null || attachments.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachments != null && !attachments.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            // Lets the chosen mail app read the attached content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        // Needed because the chooser is started from the application context rather than from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.context().startActivity(chooser);
    }
}
