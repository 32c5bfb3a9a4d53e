package com.lordera.agent.data.model.feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A feature of the app, found by section and name, with its sub-features. The screens read the
 * status code (for example 2 hides the feature) to show or hide it.
 */
public class FeaturesItem {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("section")
    @Expose
    private String section;

    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("features")
    @Expose
    private List<FeaturesItem> features;

    public String getName() {
        return name;
    }

    public String getSection() {
        return section;
    }

    public int getStatus() {
        return status;
    }

    public List<FeaturesItem> getFeatures() {
        return features;
    }
}
