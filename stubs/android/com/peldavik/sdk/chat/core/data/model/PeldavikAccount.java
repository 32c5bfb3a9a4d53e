// Stand-in for the chat SDK's account model, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

import org.json.JSONObject;

/**
 * The chat account of the logged-in user, as the protocol's account JSON gives it.
 */
public class PeldavikAccount {
    private String email = "";
    private String username = "";
    private String avatar = "";
    private String token;

    private PeldavikAccount() {
    }

    /**
     * Builds an account from the protocol's account JSON.
     */
    public static PeldavikAccount fromJson(JSONObject json) {
        PeldavikAccount account = new PeldavikAccount();
        account.email = json.optString("email", "");
        account.username = json.optString("username", "");
        account.avatar = json.optString("avatar_url", "");
        account.token = json.isNull("token") ? null : json.optString("token");
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * The SDK token that requests send as PELDAVIK-SDK-TOKEN; null when the answer had none.
     */
    public String getToken() {
        return token;
    }
}
