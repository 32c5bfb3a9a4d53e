package com.lordera.agent.data.model.bot;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the app bot request: data.is_bot_enabled and data.bot_webhook_url.
 */
public class BotResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }
}
