package com.lordera.agent.data.model.channelsid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The channel ids an agent may see, parsed from the stored text {"items":[{"id":4},...]}.
 */
public class ChannelsId {

    @SerializedName("items")
    @Expose
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
