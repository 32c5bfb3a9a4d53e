/*
 * Read-only record that Gson fills from a job's progress object; it has no setters, and each count
 * reads 0 when its key is missing.
 */
package com.lordera.agent.data.model.bulkresolvewa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Progress of a bulk-resolve job. Polling stops when the status is null or "finished".
 */
public class Progress {

    @SerializedName("status")
    @Expose
    private String status;

    /**
     * total, success and failed are plain counts as sent; nothing here checks that they add up.
     */
    @SerializedName("total")
    @Expose
    private int total;

    @SerializedName("success")
    @Expose
    private int success;

    @SerializedName("failed")
    @Expose
    private int failed;

    public String getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public int getFailed() {
        return failed;
    }
}
