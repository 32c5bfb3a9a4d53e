package com.lordera.agent.data.model.appupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The newest published version name and whether older versions must update.
 */
public class MobileVersion {

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("force_update")
    @Expose
    private boolean forceUpdate;

    public String getVersion() {
        return version;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
