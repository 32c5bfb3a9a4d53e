package com.lordera.agent.data.model.bulkresolvewa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the start, poll and abort requests for one channel's bulk-resolve job.
 */
public class BulkResolveWaById {

    @SerializedName("data")
    @Expose
    private DataItem data;

    public DataItem getData() {
        return data;
    }
}
