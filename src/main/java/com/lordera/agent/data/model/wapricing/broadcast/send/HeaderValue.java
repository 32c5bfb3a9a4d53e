package com.lordera.agent.data.model.wapricing.broadcast.send;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * The value filled in for a broadcast template's header variable, with the header type in lower
 * case (for example "text").
 */
public class HeaderValue {

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("type")
    @Expose
    private String type;

    public HeaderValue(String text, String type) {
        this.text = text;
        this.type = type;
    }

    /**
     * Returns null for both Java null and JSONObject.NULL. Missing keys become "".
     */
    public static HeaderValue create(JSONObject json) {
        if (json != null && json != JSONObject.NULL) {
            return new HeaderValue(json.optString("text"), json.optString("type"));
        }
        return null;
    }

    public String getText() {
        return text;
    }

    /**
     * The JSON that create reads back, as RequestBroadcast.toString embeds it.
     */
    @Override
    public String toString() {
        return "{ \"text\": " + JSONObject.quote(text) + "," +
                "\"type\": " + JSONObject.quote(type) +
                "}";
    }
}
