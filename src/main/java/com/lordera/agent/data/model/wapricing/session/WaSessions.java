/*
 * Gson wrapper for a list of Wa sessions plus an unannotated isActive flag, which the constructor
 * starts at true.
 */
package com.lordera.agent.data.model.wapricing.session;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WaSessions {
    @SerializedName("data")
    private List<Data> data;
    private boolean isActive;

    public WaSessions() {
        isActive = true;
    }

    /**
     * Replaces data with an empty list and sets the flag, returning this so a caller can write new
     * WaSessions().setDefault(false).
     */
    public WaSessions setDefault(boolean isActive) {
        this.isActive = isActive;
        data = new ArrayList<>();
        return this;
    }

    public List<Data> getData() {
        return data;
    }

    public boolean isActive() {
        return isActive;
    }
}
