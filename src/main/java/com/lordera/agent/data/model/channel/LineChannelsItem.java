/*
 * Channel entry for the line source, adding an access token, secret key, badge URL and active flag
 * on top of BaseChannelsItem, read from JSON through Gson and exposed through getters and setters.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class LineChannelsItem extends BaseChannelsItem {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("secret_key")
    private String secretKey;

    @SerializedName("badge_url")
    private String badgeUrl;


    /**
     * Primitive boolean, so a payload without is_active yields an inactive channel; the getter is
     * isIsActive, not isActive.
     */
    @SerializedName("is_active")
    private boolean isActive;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setBadgeUrl(String badgeUrl) {
        this.badgeUrl = badgeUrl;
    }

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isIsActive() {
        return isActive;
    }


}
