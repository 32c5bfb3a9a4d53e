/*
 * Channel entry for the wa source: badge URL, SSL flag, active flag, credential string and base
 * URL on top of BaseChannelsItem. Unlike the other channel items it starts active, and it shows as
 * its name when converted to a string.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class WaChannelsItem extends BaseChannelsItem {

    @SerializedName("badge_url")
    private String badgeUrl;

    @SerializedName("is_ssl_enabled")
    private boolean isSslEnabled;

    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("base64_user_credential")
    private String base64UserCredential;

    @SerializedName("base_url")
    private String baseUrl;


    /**
     * Gson calls this no-arg constructor before writing fields, so isActive stays true when
     * is_active is absent and changes only when the JSON holds a value for it.
     */
    public WaChannelsItem() {
        this.isActive = true;
    }

    public void setBadgeUrl(String badgeUrl) {
        this.badgeUrl = badgeUrl;
    }

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public void setIsSslEnabled(boolean isSslEnabled) {
        this.isSslEnabled = isSslEnabled;
    }

    public boolean isIsSslEnabled() {
        return isSslEnabled;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBase64UserCredential(String base64UserCredential) {
        this.base64UserCredential = base64UserCredential;
    }

    public String getBase64UserCredential() {
        return base64UserCredential;
    }

    /**
     * Returns the inherited getName() value, so string concatenation or String.valueOf on an item
     * shows that name; if getName() returns null, toString returns null as well.
     */
    @Override
    public String toString() {
        return getName();
    }

}
