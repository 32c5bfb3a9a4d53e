/*
 * Gson top-level wrapper. The estimation payload sits under the response's data key.
 */
package com.lordera.agent.data.model.wapricing.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class WaEstimationCharge {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }
}
