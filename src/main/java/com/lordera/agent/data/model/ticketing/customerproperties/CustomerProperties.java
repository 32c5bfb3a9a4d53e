package com.lordera.agent.data.model.ticketing.customerproperties;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the customer properties requests: data.customer_properties. The repository builds an
 * empty one when the request fails.
 */
public class CustomerProperties {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
