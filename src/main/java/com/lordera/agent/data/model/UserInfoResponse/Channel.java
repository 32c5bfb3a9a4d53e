/*
 * A plain Gson-mapped holder for one channel record in a user-info response. Each field is filled
 * from the JSON key named in its @SerializedName annotation and is read or replaced through a
 * matching getter or setter, with no logic in between. The nested extras key is parsed into an
 * Extras object, whose getter normalizes its property list before handing it out.
 */
package com.lordera.agent.data.model.UserInfoResponse;

import com.google.gson.annotations.SerializedName;

public class Channel {

    @SerializedName("badge_url")
    private String badgeUrl;

    /**
     * The boolean flags are primitives, so a key missing from the JSON leaves them false rather
     * than null; in the same way, id and app_id stay 0 when absent.
     */
    @SerializedName("is_ssl_enabled")
    private boolean isSslEnabled;

    @SerializedName("is_active")
    private boolean isActive;

    /**
     * Held exactly as received; nothing in this class decodes or checks it.
     */
    @SerializedName("base64_user_credential")
    private String base64UserCredential;

    @SerializedName("base_url")
    private String baseUrl;

    /**
     * Timestamps are kept as raw strings, and no date parsing or ordering happens here.
     */
    @SerializedName("created_at")
    private String createdAt;

    /**
     * The nested object is left null when the key is missing, so callers of getExtras must check
     * it before calling getUserProperties.
     */
    @SerializedName("extras")
    private Extras extras;

    @SerializedName("platform")
    private String platform;

    @SerializedName("token")
    private String token;

    @SerializedName("is_bot_enabled")
    private boolean isBotEnabled;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("hsm_24_enabled")
    private boolean hsm24Enabled;

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private int id;

    @SerializedName("app_id")
    private int appId;

    public void setBadgeUrl(String badgeUrl) {
        this.badgeUrl = badgeUrl;
    }

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public void setIsSslEnabled(boolean isSslEnabled) {
        this.isSslEnabled = isSslEnabled;
    }

    /**
     * Getter names repeat the field's is prefix, as in isIsSslEnabled, and callers must use them
     * as written.
     */
    public boolean isIsSslEnabled() {
        return isSslEnabled;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setBase64UserCredential(String base64UserCredential) {
        this.base64UserCredential = base64UserCredential;
    }

    public String getBase64UserCredential() {
        return base64UserCredential;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setIsBotEnabled(boolean isBotEnabled) {
        this.isBotEnabled = isBotEnabled;
    }

    public boolean isIsBotEnabled() {
        return isBotEnabled;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setHsm24Enabled(boolean hsm24Enabled) {
        this.hsm24Enabled = hsm24Enabled;
    }

    public boolean isHsm24Enabled() {
        return hsm24Enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
