/*
 * Gson-mapped record of one channel a customer contact can be reached on: its identifier, its
 * source, its numeric channel id and the times of the latest message and the latest customer
 * message.
 */
package com.lordera.agent.data.model.contact.customer;

import com.google.gson.annotations.SerializedName;

public class ContactChannelsItem {
    @SerializedName("identifier")
    private String identifier;

    /**
     * Dates are kept as the raw strings from the JSON and nothing here parses them, so a caller
     * must parse them before comparing two values.
     */
    @SerializedName("last_message_date")
    private String lastMessageDate;

    /**
     * This is a primitive int, so a missing channel_id reads back as 0 rather than null.
     */
    @SerializedName("channel_id")
    private int channelId;

    @SerializedName("source")
    private String source;

    @SerializedName("last_customer_message_date")
    private String lastCustomerMessageDate;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLastCustomerMessageDate() {
        return lastCustomerMessageDate;
    }

    public void setLastCustomerMessageDate(String lastCustomerMessageDate) {
        this.lastCustomerMessageDate = lastCustomerMessageDate;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
}
