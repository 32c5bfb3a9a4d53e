// Stand-in for the chat SDK's number helper, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

/**
 * Number conversions.
 */
public final class PeldavikNumberUtil {

    private PeldavikNumberUtil() {
    }

    /**
     * The value itself when it fits an int, otherwise its hash, so that different large ids
     * (used as notification ids) seldom meet.
     */
    public static int convertToInt(long value) {
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        return Long.hashCode(value);
    }
}
