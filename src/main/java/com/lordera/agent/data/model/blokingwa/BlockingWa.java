package com.lordera.agent.data.model.blokingwa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the block/unblock customer request: the status code and data.blocked_customer.
 */
public class BlockingWa {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("status")
    @Expose
    private int status;

    public Data getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }
}
