/*
 * Gson model of the balance returned with an estimation charge. Credits, quota and free_session
 * are parsed as floats, so a missing key reads as 0.
 */
package com.lordera.agent.data.model.wapricing.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class CurrentBalance {
    @SerializedName("credits")
    private float credits;
    @SerializedName("quota")
    private float quota;
    @SerializedName("free_session")
    private float freeSession;

    public float getCredits() {
        return credits;
    }

    public float getQuota() {
        return quota;
    }

    public float getFreeSession() {
        return freeSession;
    }
}
