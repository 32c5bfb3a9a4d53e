package com.lordera.agent.data.model.customerroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the single customer room request: data.customer_room.
 */
public class DataCustomerRoom {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
