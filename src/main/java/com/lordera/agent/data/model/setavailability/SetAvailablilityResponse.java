package com.lordera.agent.data.model.setavailability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the set-availability request: the agent with its new state under "data".
 */
public class SetAvailablilityResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
