/*
 * Holds the inner "data" object of the room update answer: whether anything changed, and the room
 * as it now stands.
 */
package com.lordera.agent.data.model.updateroom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("changed")
    @Expose
    private boolean changed;

    @SerializedName("room")
    @Expose
    private Room room;

    public boolean isChanged() {
        return changed;
    }

    public Room getRoom() {
        return room;
    }
}
