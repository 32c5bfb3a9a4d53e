/*
 * Channel entry for the fb source: badge URL, page id and active flag on top of BaseChannelsItem,
 * read from JSON and exposed through plain accessors.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class FbChannelsItem extends BaseChannelsItem {

    @SerializedName("badge_url")
    private String badgeUrl;

    @SerializedName("page_id")
    private String pageId;

    /**
     * Primitive, so a missing is_active key reads as false.
     */
    @SerializedName("is_active")
    private boolean isActive;

    public void setBadgeUrl(String badgeUrl){
        this.badgeUrl = badgeUrl;
    }

    public String getBadgeUrl(){
        return badgeUrl;
    }

    public void setPageId(String pageId){
        this.pageId = pageId;
    }

    public String getPageId(){
        return pageId;
    }

    public void setIsActive(boolean isActive){
        this.isActive = isActive;
    }

    public boolean isIsActive(){
        return isActive;
    }
}
