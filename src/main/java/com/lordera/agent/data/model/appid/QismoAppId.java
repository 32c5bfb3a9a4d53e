package com.lordera.agent.data.model.appid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One app id the user has logged in with, remembered for the app id suggestions.
 */
public class QismoAppId {

    @SerializedName("app_id")
    @Expose
    private String appId;

    public QismoAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
