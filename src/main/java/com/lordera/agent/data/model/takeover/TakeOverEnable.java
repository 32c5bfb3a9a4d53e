package com.lordera.agent.data.model.takeover;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the agent takeover config request: data.is_agent_takeover_enabled.
 */
public class TakeOverEnable {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
