package com.lordera.agent.util.remote;

import android.util.Pair;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Finds web addresses in text.
 */
public class URLUtils {

    private URLUtils() {
    }

    /**
     * Start (inclusive) and end (exclusive) of the first web address in the text, or (-1, -1) when
     * there is none.
     */
    public static Pair<Integer, Integer> findUrlPosition(String text) {
        if (text != null) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            if (matcher.find()) {
                return new Pair<>(matcher.start(), matcher.end());
            }
        }
        return new Pair<>(-1, -1);
    }

    public static boolean isContainUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }
}
