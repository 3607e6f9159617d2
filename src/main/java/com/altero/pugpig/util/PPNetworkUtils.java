/*
 * Reports whether the device declares the telephony feature, asked through the application
 * context's package manager.
 */
package com.altero.pugpig.util;

import android.content.pm.PackageManager;

import com.altero.pugpig.app.Application;

public class PPNetworkUtils {
    public static boolean hasMobileDataCapability() {
        return Application.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
