/*
 * Channel entry for a custom integration, adding a logo URL, an active flag and a webhook URL on
 * top of BaseChannelsItem, all mapped from snake_case JSON keys.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class CustomChannelsItem  extends  BaseChannelsItem{

    @SerializedName("logo_url")
    private String logoUrl;

    /**
     * Primitive boolean, so an absent is_active key reads as inactive.
     */
    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("webhook_url")
    private String webhookUrl;


    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setWebhookUrl(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

}
