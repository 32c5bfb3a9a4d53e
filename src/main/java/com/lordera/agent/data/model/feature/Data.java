package com.lordera.agent.data.model.feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The top-level features; null when "features" is absent.
 */
public class Data {

    @SerializedName("features")
    @Expose
    private List<FeaturesItem> features;

    public List<FeaturesItem> getFeatures() {
        return features;
    }
}
