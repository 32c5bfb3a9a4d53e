/*
 * Names the customer fields of the ticket submission JSON, which Gson writes as user_id, name and
 * avatar. The setters are the only way to fill them.
 */
package com.lordera.agent.data.model.ticketing.submit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The customer a ticket is about. Only serialized, never read back.
 */
public class Customer {

    @SerializedName("user_id")
    @Expose
    private String userId;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("avatar")
    @Expose
    private String avatar;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
