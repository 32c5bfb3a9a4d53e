package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields every channel entry has. The filter labels a custom channel by its identifier key and a
 * Messenger channel by its page profile name.
 */
public class BaseChannelsItem {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("identifier_key")
    @Expose
    private String identifierKey;

    @SerializedName("profile_name")
    @Expose
    private String profileName;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIdentifierKey() {
        return identifierKey;
    }

    public String getProfileName() {
        return profileName;
    }
}
