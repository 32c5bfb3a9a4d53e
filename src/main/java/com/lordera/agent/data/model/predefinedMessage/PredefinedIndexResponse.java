/*
 * Holds the object Gson reads from a JSON response's "data" key and returns it from getData.
 */
package com.lordera.agent.data.model.predefinedMessage;

import com.google.gson.annotations.SerializedName;

public class PredefinedIndexResponse {
    @SerializedName("data")
    private PredefinedIndex predefinedIndex;

    public PredefinedIndex getData() {
        return predefinedIndex;
    }
}
