/*
 * Paging metadata for a room list, mapped by Gson: a current total plus before and after cursor
 * strings. When the response has no after cursor, one is derived from the matching Data, so
 * callers must pass the Data parsed with this Meta.
 */
package com.lordera.agent.data.model.filterchannel;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.customerroom.CustomerRoom;

import java.util.List;

public class Meta {

    @SerializedName("current_total")
    private int currentTotal;

    @SerializedName("cursor_before")
    private String cursorBefore;

    @SerializedName("cursor_after")
    private String cursorAfter;


    public void setCurrentTotal(int currentTotal) {
        this.currentTotal = currentTotal;
    }

    public int getCurrentTotal() {
        return currentTotal;
    }

    public void setCursorAfter(String cursorAfter) {
        this.cursorAfter = cursorAfter;
    }

    // Falls back to the last room's comment timestamp when the server sent no cursor
    protected String getCursorAfter(Data data) {
        // The derived value is stored in the field, so later calls return it and ignore their
        // argument. An empty room list makes get(-1) throw.
        if (cursorAfter == null) {
            List<CustomerRoom> customerRooms = data.getCustomerRooms();
            cursorAfter = customerRooms.get(customerRooms.size() - 1).getLastCommentTimestamp();
        }
        return cursorAfter;
    }

    public void setCursorBefore(String cursorBefore) {
        this.cursorBefore = cursorBefore;
    }

    public String getCursorBefore() {
        return cursorBefore;
    }
}
