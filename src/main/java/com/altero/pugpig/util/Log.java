package com.altero.pugpig.util;

import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log, written to the Android log and to a file that can go with a support e-mail.
 */
public class Log {
    private static final String TAG = "Pugpig";

    private static File file() {
        return FileManager.sharedFile("log.txt");
    }

    public static void log(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(Locale.US, format, args);
        android.util.Log.d(TAG, line);
        if (Application.context() == null) {
            return;
        }
        synchronized (Log.class) {
            try (FileWriter out = new FileWriter(file(), true)) {
                out.write(new Date() + " " + line + "\n");
            } catch (IOException e) {
                android.util.Log.w(TAG, "log file: " + e);
            }
        }
    }

    /**
     * The log file, as a URI other apps may read.
     */
    public static ArrayList<Uri> FileURIs() {
        ArrayList<Uri> uris = new ArrayList<>();
        if (file().isFile()) {
            uris.add(FileManager.sharedFileURI(file()));
        }
        return uris;
    }
}
