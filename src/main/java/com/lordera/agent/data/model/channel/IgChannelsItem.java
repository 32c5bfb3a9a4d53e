/*
 * Channel entry for the ig source. It adds a badge URL, page id, numeric app id, ig id, active
 * flag, token string and responder flag on top of BaseChannelsItem, all filled from snake_case
 * JSON keys.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class IgChannelsItem extends BaseChannelsItem {

    @SerializedName("badge_url")
    private String badgeUrl;

    @SerializedName("page_id")
    private String pageId;

    /**
     * Held as an int here, while PeldavikChannelsItem keeps app_id as a String. A missing key
     * gives 0, and Gson throws JsonSyntaxException if the JSON value is non-numeric text.
     */
    @SerializedName("app_id")
    private int appId;

    @SerializedName("ig_id")
    private String igId;

    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("long_lived_token")
    private String longLivedToken;

    /**
     * Primitive flag, so it is false when the key is absent.
     */
    @SerializedName("use_channel_responder")
    private boolean useChannelResponder;

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public void setBadgeUrl(String badgeUrl) {
        this.badgeUrl = badgeUrl;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getLongLivedToken() {
        return longLivedToken;
    }

    public void setLongLivedToken(String longLivedToken) {
        this.longLivedToken = longLivedToken;
    }

    public boolean isUseChannelResponder() {
        return useChannelResponder;
    }

    public void setUseChannelResponder(boolean useChannelResponder) {
        this.useChannelResponder = useChannelResponder;
    }

    public String getIgId() {
        return igId;
    }

    public void setIgId(String igId) {
        this.igId = igId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }
}
