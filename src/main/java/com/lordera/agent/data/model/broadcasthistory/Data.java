package com.lordera.agent.data.model.broadcasthistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The list is null, not empty, when "broadcast_logs" is absent.
 */
public class Data {

    @SerializedName("broadcast_logs")
    @Expose
    private List<BroadcastLogsItem> broadcastLogs;

    public List<BroadcastLogsItem> getBroadcastLogs() {
        return broadcastLogs;
    }
}
