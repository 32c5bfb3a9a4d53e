/*
 * Carries two totals that Gson reads from JSON as text; a numeric value such as 12 arrives as the
 * String "12", so callers must parse it before doing arithmetic.
 */
package com.lordera.agent.data.model.resolved;

import com.google.gson.annotations.SerializedName;

public class Data {
    @SerializedName("total_unresolved")
    private String totalUnresolved;

    @SerializedName("total_unserved")
    private String totalUnserved;

    public String getTotalUnresolved() {
        return totalUnresolved;
    }

    public String getTotalUnserved() {
        return totalUnserved;
    }
}
