package com.lordera.agent.data.model.template;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" object of the chat template answer, whose own "data" is the template list.
 */
public class DataTemplate {

    @SerializedName("data")
    @Expose
    private List<DataItemTemplate> data;

    public List<DataItemTemplate> getData() {
        return data;
    }
}
