package com.lordera.agent.data.model.eligible;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the room eligibility check: data.is_eligible and data.divisions.
 */
public class Eligible {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
