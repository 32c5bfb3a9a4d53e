package com.lordera.agent.data.model.appupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the latest mobile version request: data.mobile_version.
 */
public class AppLatestUpdate {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
