/*
 * Wraps ContextCompat.checkSelfPermission into an all-or-nothing check over a list of permissions.
 */
package com.lordera.agent.util.config;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions.
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * True only when every given permission is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or array gives false, while an empty array skips the loop and gives true.
        if (context == null || permissions == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
