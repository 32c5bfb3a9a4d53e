package com.lordera.agent.util.text;

import java.util.Locale;

/**
 * Names of the language codes used by WhatsApp templates, e.g. "en_US" or "id".
 */
public class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The English name of the code, e.g. "en_US" gives "English (United States)" and "id" gives
     * "Indonesian". An unknown or empty code is returned as it is.
     */
    public static String get(String code) {
        if (code == null || code.trim().isEmpty()) return code;
        Locale locale = Locale.forLanguageTag(code.trim().replace('_', '-'));
        String name = locale.getDisplayName(Locale.ENGLISH);
        if (name.isEmpty() || name.equalsIgnoreCase(locale.toLanguageTag())) return code;
        return name;
    }
}
