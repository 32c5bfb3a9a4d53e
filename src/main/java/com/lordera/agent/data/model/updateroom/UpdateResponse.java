package com.lordera.agent.data.model.updateroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the room info update (notes): data.changed and the updated data.room.
 */
public class UpdateResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
