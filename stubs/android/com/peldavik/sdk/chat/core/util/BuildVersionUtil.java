// Stand-in for the chat SDK's Android version helper, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import android.os.Build;

/**
 * The Android version the app runs on.
 */
public final class BuildVersionUtil {
    public static final String OS_VERSION_NAME = Build.VERSION.RELEASE;

    private BuildVersionUtil() {
    }

    public static boolean isOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
