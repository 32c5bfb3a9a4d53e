/*
 * Gson model of one estimated charge: where the credit is drawn from, as a string, and the
 * estimated price as a float.
 */
package com.lordera.agent.data.model.wapricing.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class EstimationCharge {
    @SerializedName("credit_source")
    private String creditSource;
    @SerializedName("estimation_price")
    private float estimationPrice;

    public String getCreditSource() {
        return creditSource;
    }

    public float getEstimationPrice() {
        return estimationPrice;
    }
}
