/*
 * Forwards formatted log messages unchanged to Log.log.
 */
package com.altero.pugpig.util;

public class PPLog {
    public static void Log(String format, Object... args) {
        Log.log(format, args);
    }
}
