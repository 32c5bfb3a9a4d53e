/*
 * Gson model of the estimation payload: the charge estimate, the pricing category string and the
 * current balance. A nested getter returns null when its key was absent.
 */
package com.lordera.agent.data.model.wapricing.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class Data {
    @SerializedName("estimation_charge")
    private EstimationCharge estimationCharge;
    @SerializedName("pricing_category")
    private String pricingCategory;
    @SerializedName("current_balance")
    private CurrentBalance currentBalance;

    public EstimationCharge getEstimationCharge() {
        return estimationCharge;
    }

    public String getPricingCategory() {
        return pricingCategory;
    }

    public CurrentBalance getCurrentBalance() {
        return currentBalance;
    }
}
