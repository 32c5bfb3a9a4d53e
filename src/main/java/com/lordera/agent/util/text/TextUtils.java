package com.lordera.agent.util.text;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Turns keys and names into display text.
 */
public class TextUtils {

    public enum Config {
        /**
         * Upper-cases the first letter of the text.
         */
        CAPITALIZE_FIRST,
        /**
         * Upper-cases the first letter of every word.
         */
        CAPITALIZE_AFTER_SPACE,
        /**
         * Replaces underscores with spaces, applied before the capitalising.
         */
        REMOVE_UNDERSCORE
    }

    private TextUtils() {
    }

    /**
     * Example: ("phone_number", REMOVE_UNDERSCORE, CAPITALIZE_AFTER_SPACE) gives "Phone Number".
     * Null is returned as an empty text.
     */
    public static String capitalize(String text, Config... configs) {
        if (text == null) return "";
        List<Config> options = Arrays.asList(configs);
        String result = options.contains(Config.REMOVE_UNDERSCORE) ? text.replace('_', ' ') : text;

        if (options.contains(Config.CAPITALIZE_AFTER_SPACE)) {
            StringBuilder builder = new StringBuilder(result.length());
            boolean wordStart = true;
            for (char c : result.toCharArray()) {
                builder.append(wordStart ? Character.toUpperCase(c) : c);
                wordStart = Character.isWhitespace(c);
            }
            result = builder.toString();
        } else if (options.contains(Config.CAPITALIZE_FIRST) && !result.isEmpty()) {
            result = result.substring(0, 1).toUpperCase(Locale.getDefault()) + result.substring(1);
        }
        return result;
    }
}
