/*
 * Channel entry for the waca source, holding a webhook identifier, badge URL, numeric app id,
 * business id, active and responder flags, phone number, phone number id and verify token. It has
 * getters only, so its values come from Gson writing the private fields directly during parsing.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

public class WacaChannelItem extends BaseChannelsItem {

    @SerializedName("webhook_identifier")
    private String webhookIdentifier;

    @SerializedName("badge_url")
    private String badgeUrl;

    /**
     * An int, so a missing app_id reads 0 and a non-numeric value makes Gson throw
     * JsonSyntaxException.
     */
    @SerializedName("app_id")
    private int appId;

    @SerializedName("business_id")
    private String businessId;

    /**
     * Primitive with no constructor default, so unlike WaChannelsItem a missing is_active reads as
     * false.
     */
    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("use_channel_responder")
    private boolean useChannelResponder;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("phone_number_id")
    private String phoneNumberId;

    @SerializedName("verify_token")
    private String verifyToken;

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public String getPhoneNumberId() {
        return phoneNumberId;
    }

    public String getWebhookIdentifier() {
        return webhookIdentifier;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isUseChannelResponder() {
        return useChannelResponder;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public int getAppId() {
        return appId;
    }

    public String getBusinessId() {
        return businessId;
    }
}
