package com.lordera.agent.data.model.predefinedMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Whether predefined messages are on for the app and the URL they are fetched from.
 */
public class PredefinedIndex {

    @SerializedName("enabled")
    @Expose
    private boolean enabled;

    @SerializedName("url")
    @Expose
    private String url;

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }
}
