package com.lordera.agent.data.model.otheragent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A role given to an agent, shown by its name.
 */
public class UserRolesItem {

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
