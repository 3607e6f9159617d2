/*
 * Passes a format string and its arguments unchanged to Log.log.
 */
package com.altero.pugpig.util;

public class Helper {
    public static void Log(String format, Object... args) {
        com.altero.pugpig.util.Log.log(format, args);
    }
}
