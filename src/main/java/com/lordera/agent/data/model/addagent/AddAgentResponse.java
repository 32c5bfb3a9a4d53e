package com.lordera.agent.data.model.addagent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the assign-agent and add-agent requests; the agent sits under data.added_agent.
 */
public class AddAgentResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
