// Stand-in for the chat SDK's error logger, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import android.util.Log;

/**
 * Writes an error with its stack trace to the Android log.
 */
public final class PeldavikErrorLogger {
    private static final String TAG = "Peldavik";

    private PeldavikErrorLogger() {
    }

    public static void print(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
