/*
 * Plain Gson model: each private field is bound to the JSON key in its @SerializedName and marked
 * @Expose, so a Gson that handles only exposed fields still reads and writes all six. Gson sets
 * the fields directly, so getter names play no part in parsing.
 */
package com.lordera.agent.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in agent as kept in local preferences. The id is the chat SDK email of the account.
 */
public class User {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("type")
    @Expose
    private int type;

    @SerializedName("available")
    @Expose
    private boolean available;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Named getAvailable rather than isAvailable; since Gson maps the field and not the getter,
     * the name has no effect on the stored JSON.
     */
    public boolean getAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
