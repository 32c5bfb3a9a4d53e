package com.lordera.agent.data.model.filterchannel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the customer room filter request: data.customer_rooms and the cursor meta.
 */
public class FilterResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("meta")
    @Expose
    private Meta meta;

    public Data getData() {
        return data;
    }

    /**
     * The server's cursor_after, or the last room's comment timestamp when it sent none.
     */
    public String getCursorAfter() {
        return meta.getCursorAfter(data);
    }
}
