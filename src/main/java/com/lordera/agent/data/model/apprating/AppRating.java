package com.lordera.agent.data.model.apprating;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the mobile review request; getData is null when "data" is absent.
 */
public class AppRating {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
