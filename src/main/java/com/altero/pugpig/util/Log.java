package com.altero.pugpig.util;

import java.util.Locale;

/**
 * The app's log, written to the Android log.
 */
public class Log {
    private static final String TAG = "Pugpig";

    public static void log(String format, Object... args) {
        android.util.Log.d(TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
