/*
 * Gson-mapped payload of a user-info response. It carries room-level fields such as channel id and
 * name, session id and the blocked flag, plus a nested Channel and a separate Extras, all parsed
 * from the same JSON. Getters return stored values unchanged, except getChannelName, which
 * substitutes an empty string for null.
 */
package com.lordera.agent.data.model.UserInfoResponse;

import com.google.gson.annotations.SerializedName;

public class UserInfoData {

    @SerializedName("channel_id")
    private int channelId;

    @SerializedName("channel_name")
    private String channelName;

    @SerializedName("hsm_24_enabled")
    private boolean hsm24Enabled;

    /**
     * Declared as Object so that Gson accepts whatever JSON type arrives for this key, and callers
     * must check the runtime type before using it.
     */
    @SerializedName("first_agent_response_time")
    private Object firstAgentResponseTime;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("first_initiated")
    private String firstInitiated;

    @SerializedName("channel")
    private Channel channel;

    /**
     * This Extras is mapped from the top-level extras key and is parsed independently of the one
     * inside channel.
     */
    @SerializedName("extras")
    private Extras extras;

    @SerializedName("is_blocked")
    private boolean isBlocked;

    @SerializedName("session_id")
    private String sessionId;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        // A missing channel_name yields "", so callers can display or compare the result without a
        // null check.
        return channelName == null ? "" : channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Reads the hsm_24_enabled flag under a different name from its setter setHsm24Enabled; both
     * act on the same field.
     */
    public boolean isWaMessageTemplate24Enabled() {
        return hsm24Enabled;
    }

    public void setHsm24Enabled(boolean hsm24Enabled) {
        this.hsm24Enabled = hsm24Enabled;
    }

    public Object getFirstAgentResponseTime() {
        return firstAgentResponseTime;
    }

    public void setFirstAgentResponseTime(Object firstAgentResponseTime) {
        this.firstAgentResponseTime = firstAgentResponseTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstInitiated() {
        return firstInitiated;
    }

    public void setFirstInitiated(String firstInitiated) {
        this.firstInitiated = firstInitiated;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Writes the isBlocked field that Gson fills from is_blocked, so a value set here is replaced
     * if the object is deserialized again.
     */
    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
