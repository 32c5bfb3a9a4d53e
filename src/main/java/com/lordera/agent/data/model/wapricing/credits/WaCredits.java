/*
 * Gson wrapper holding the credit details parsed from the response's data key.
 */
package com.lordera.agent.data.model.wapricing.credits;

import com.google.gson.annotations.SerializedName;

public class WaCredits {
    @SerializedName("data")
    private WaCreditsData data;

    public WaCreditsData getData() {
        return data;
    }
}
