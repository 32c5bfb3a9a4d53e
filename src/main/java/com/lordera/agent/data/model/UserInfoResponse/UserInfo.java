package com.lordera.agent.data.model.UserInfoResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the room user-info request; everything sits under "data".
 */
public class UserInfo {

    @SerializedName("data")
    @Expose
    private UserInfoData data;

    public UserInfoData getData() {
        return data;
    }
}
