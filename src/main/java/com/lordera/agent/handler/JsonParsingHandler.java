/*
 * Reads fields from a message body given as a JSON string. Each instance getter parses the body
 * again and returns an empty string when its key is absent, while a malformed body throws
 * JSONException.
 */
package com.lordera.agent.handler;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParsingHandler {
    private JSONObject getJson(String messageBody) throws JSONException {
        return new JSONObject(messageBody);
    }

    public String getCaptionFile(String messageBody) throws JSONException {
        return getJson(messageBody).optString("caption");
    }

    public String getUrlFile(String messageBody) throws JSONException {
        return getJson(messageBody).optString("url");
    }

    public String getNameFile(String messageBody) throws JSONException {
        return getJson(messageBody).optString("file_name");
    }

    /**
     * Returns payload.type, or an empty string when the body is malformed or lacks payload or
     * type.
     */
    public static String getMessageType(String messageBody) {
        try {
            JSONObject object = new JSONObject(messageBody);
            JSONObject payload = object.getJSONObject("payload");
            return payload.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
