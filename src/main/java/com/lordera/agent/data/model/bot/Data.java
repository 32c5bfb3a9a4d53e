/*
 * Gson model of a bot setting: is_bot_enabled and bot_webhook_url are read into private fields
 * that have plain getters and setters.
 */
package com.lordera.agent.data.model.bot;

import com.google.gson.annotations.SerializedName;

public class Data {


    /**
     * Primitive boolean, so it reads false when the payload has no is_bot_enabled key; the getter
     * is isIsBotEnabled, not isBotEnabled.
     */
    @SerializedName("is_bot_enabled")
    private boolean isBotEnabled;
    @SerializedName("bot_webhook_url")
    private String botWebhookUrl;


    public void setIsBotEnabled(boolean isBotEnabled) {
        this.isBotEnabled = isBotEnabled;
    }

    public boolean isIsBotEnabled() {
        return isBotEnabled;
    }

    public void setBotWebhookUrl(String botWebhookUrl) {
        this.botWebhookUrl = botWebhookUrl;
    }

    public String getBotWebhookUrl() {
        return botWebhookUrl;
    }

}
