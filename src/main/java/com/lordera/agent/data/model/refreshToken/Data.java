/*
 * Holds the "auth" object of the refresh answer, which carries the new token.
 */
package com.lordera.agent.data.model.refreshToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("auth")
    @Expose
    private Auth auth;

    public Auth getAuth() {
        return auth;
    }
}
