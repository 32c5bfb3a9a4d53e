/*
 * Channel entry for the peldavik source, holding secret key, badge URL, app id and app code as
 * strings plus an active flag, all mapped from snake_case JSON keys on top of BaseChannelsItem.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class PeldavikChannelsItem extends BaseChannelsItem{

    @SerializedName("secret_key")
    private String secretKey;

    @SerializedName("badge_url")
    private String badgeUrl;

    /**
     * Kept as a String, so Gson loads both numeric and text JSON values here, unlike the int app
     * id of the ig and waca items.
     */
    @SerializedName("app_id")
    private String appId;

    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("app_code")
    private String appCode;

    public void setSecretKey(String secretKey){
        this.secretKey = secretKey;
    }

    public String getSecretKey(){
        return secretKey;
    }

    public void setIsActive(boolean isActive){
        this.isActive = isActive;
    }

    public boolean isIsActive(){
        return isActive;
    }

    public void setAppCode(String appCode){
        this.appCode = appCode;
    }

    public String getAppCode(){
        return appCode;
    }


    /**
     * A second accessor pair over the same isActive field as isIsActive and setIsActive, so both
     * pairs read and write one value; setActive(false) makes isIsActive() return false too.
     */
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public void setBadgeUrl(String badgeUrl) {
        this.badgeUrl = badgeUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
