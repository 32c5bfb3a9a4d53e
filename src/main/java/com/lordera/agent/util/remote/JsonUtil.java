package com.lordera.agent.util.remote;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

/**
 * JSON text helpers.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Re-indents a JSON text for display, keeping null values.
     */
    public static String toPrettyFormat(String json) {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create()
                .toJson(JsonParser.parseString(json));
    }
}
