package com.lordera.agent.data.model.contact.roperties;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the contact properties request: data.customer_properties.
 */
public class ContactProperties {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
