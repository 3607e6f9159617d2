package com.altero.pugpig.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.net.URL;

public class PPBrowserHelper {
    /**
     * Opens the URL in the app that handles it; false where none does.
     */
    public static boolean openURL(URL url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Application.context().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
