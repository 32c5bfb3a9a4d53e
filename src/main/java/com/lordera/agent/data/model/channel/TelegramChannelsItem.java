/*
 * Channel entry for the telegram source, carrying a badge URL, active flag, bot token and username
 * on top of BaseChannelsItem, each bound to its JSON key by @SerializedName.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class TelegramChannelsItem extends BaseChannelsItem {

    @SerializedName("badge_url")
    private String badgeUrl;

    /**
     * Primitive, so it defaults to false when the payload omits is_active.
     */
    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("bot_token")
    private String botToken;

    @SerializedName("username")
    private String username;

    public void setBadgeUrl(String badgeUrl){
        this.badgeUrl = badgeUrl;
    }

    public String getBadgeUrl(){
        return badgeUrl;
    }

    public void setIsActive(boolean isActive){
        this.isActive = isActive;
    }

    public boolean isIsActive(){
        return isActive;
    }

    public void setBotToken(String botToken){
        this.botToken = botToken;
    }

    public String getBotToken(){
        return botToken;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }
}
