package com.lordera.agent.data.model.ticketing.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the ticketing config request: data.configs.
 */
public class ConfigTicketing {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
