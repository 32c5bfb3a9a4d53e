// Stand-in for the chat SDK's date helper, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date comparisons and the protocol's full timestamp format.
 */
public final class PeldavikDateUtil {

    private PeldavikDateUtil() {
    }

    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isDateEqualIgnoreTime(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The date as a UTC ISO-8601 timestamp with a trailing Z, e.g. "2026-12-17T10:00:00Z".
     */
    public static String toFullDateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
