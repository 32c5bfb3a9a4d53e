/*
 * Read-only holder that Gson fills by key name. It has no setters or constructor, so its values
 * change only by parsing again, and callers see them only through the getters.
 */
package com.lordera.agent.data.model.contact.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A customer contact with the channels it has written from. Missing keys stay null.
 */
public class CustomerContact {

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    /**
     * Kept as the server's text; no date parsing is done here, so format handling falls to the
     * caller.
     */
    @SerializedName("last_customer_message_date")
    @Expose
    private String lastCustomerMessageDate;

    @SerializedName("contact_channels")
    @Expose
    private List<ContactChannelsItem> contactChannels;

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLastCustomerMessageDate() {
        return lastCustomerMessageDate;
    }

    public List<ContactChannelsItem> getContactChannels() {
        return contactChannels;
    }
}
