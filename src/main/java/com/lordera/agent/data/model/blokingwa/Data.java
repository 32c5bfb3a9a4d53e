/*
 * Gson model for a response payload whose blocked_customer JSON object is read into a
 * BlockedCustomer; the field stays null when the key is absent.
 */
package com.lordera.agent.data.model.blokingwa;

import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("blocked_customer")
    private BlockedCustomer blockedCustomer;

    public BlockedCustomer getBlockedCustomer() {
        return blockedCustomer;
    }

    public void setBlockedCustomer(BlockedCustomer blockedCustomer) {
        this.blockedCustomer = blockedCustomer;
    }
}
