package com.lordera.agent.data.model.ticketing.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One ticketing integration: its id, the label shown above its button and the button text.
 */
public class ConfigsItem {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("label")
    @Expose
    private String label;

    @SerializedName("button")
    @Expose
    private String button;

    @SerializedName("enabled")
    @Expose
    private boolean enabled;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getButton() {
        return button;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
