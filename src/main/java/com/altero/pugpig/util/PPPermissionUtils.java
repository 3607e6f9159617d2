package com.altero.pugpig.util;

import android.content.pm.PackageManager;

public class PPPermissionUtils {
    /**
     * Receives the permission results that activities pass on, and logs what was refused.
     */
    public static void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                PPLog.Log("PPPermissionUtils: request %d: %s refused", requestCode, permissions[i]);
            }
        }
    }
}
