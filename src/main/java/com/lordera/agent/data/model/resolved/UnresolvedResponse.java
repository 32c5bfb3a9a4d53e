package com.lordera.agent.data.model.resolved;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the unserved/unresolved count requests and of the takeover request:
 * data.total_unresolved and data.total_unserved, both as strings.
 */
public class UnresolvedResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public String getUnresolvedCount() {
        return data.getTotalUnresolved();
    }

    public String getUnservedCount() {
        return data.getTotalUnserved();
    }
}
