package com.lordera.agent.data.model.otheragent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Cursor of an agent list; after is null on the last page.
 */
public class Meta {

    @SerializedName("after")
    @Expose
    private String after;

    public String getAfter() {
        return after;
    }
}
