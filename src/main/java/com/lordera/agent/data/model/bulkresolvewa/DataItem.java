/*
 * Per-channel entry of a bulk-resolve report. Gson fills the channel name and id, the
 * bulk_resolved flag, the room count and a nested Progress object from JSON. Alongside these sits
 * a separate isResolve flag with no JSON name annotation; it starts at false and the shown code
 * changes it only through setResolve.
 */
package com.lordera.agent.data.model.bulkresolvewa;

import com.google.gson.annotations.SerializedName;

public class DataItem {

    @SerializedName("channel_name")
    private String channelName;

    @SerializedName("bulk_resolved")
    private boolean bulkResolved;

    /**
     * Primitive int, so an absent total_rooms key leaves it at 0 rather than null.
     */
    @SerializedName("total_rooms")
    private int totalRooms;

    @SerializedName("channel_id")
    private int channelId;

    @SerializedName("progress")
    private Progress progress;



    /**
     * Starts false on each new instance; it is not bound to a snake_case key like the annotated
     * fields, so it can differ from bulkResolved, which comes from the payload.
     */
    private boolean isResolve = false;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isBulkResolved() {
        return bulkResolved;
    }

    public void setBulkResolved(boolean bulkResolved) {
        this.bulkResolved = bulkResolved;
    }

    public int getTotalRooms() {
        return totalRooms;
    }

    public void setTotalRooms(int totalRooms) {
        this.totalRooms = totalRooms;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public boolean isResolve() {
        return isResolve;
    }

    public void setResolve(boolean resolve) {
        isResolve = resolve;
    }
}
