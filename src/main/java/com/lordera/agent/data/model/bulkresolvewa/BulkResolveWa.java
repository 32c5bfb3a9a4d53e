package com.lordera.agent.data.model.bulkresolvewa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the bulk-resolve overview: one entry per WhatsApp channel under "data".
 */
public class BulkResolveWa {

    @SerializedName("data")
    @Expose
    private List<DataItem> data;

    public List<DataItem> getData() {
        return data;
    }
}
