// Stand-in for the chat SDK's text helper, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import com.peldavik.sdk.chat.core.PeldavikCore;

/**
 * Reads strings from the app's resources.
 */
public final class PeldavikTextUtil {

    private PeldavikTextUtil() {
    }

    public static String getString(int resId) {
        return PeldavikCore.getApps().getString(resId);
    }
}
