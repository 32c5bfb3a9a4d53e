package com.lordera.agent.data.model.refreshToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The renewed authentication token, sent as the Authorization header from then on.
 */
public class Auth {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
