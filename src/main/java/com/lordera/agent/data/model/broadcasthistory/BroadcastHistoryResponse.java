package com.lordera.agent.data.model.broadcasthistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.wapricing.broadcast.data.Meta;

/**
 * One page of a room's broadcast history: data.broadcast_logs plus the paging meta (page, limit,
 * total, total_page) shared with the broadcast template list.
 */
public class BroadcastHistoryResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("meta")
    @Expose
    private Meta meta;

    public Data getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }
}
