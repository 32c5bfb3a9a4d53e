package com.lordera.agent.data.model.contact.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the contact request: the contact under data.contact.
 */
public class CustomerContactResult {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
