/*
 * Gson wrapper holding the single customer room returned under the customer_room key, with a
 * setter so the object can be replaced.
 */
package com.lordera.agent.data.model.customerroom;

import com.google.gson.annotations.SerializedName;

public class Data {
    @SerializedName("customer_room")
    private CustomerRoom customerRoom;

    public void setCustomerRoom(CustomerRoom customerRoom) {
        this.customerRoom = customerRoom;
    }

    public CustomerRoom getCustomerRoom() {
        return customerRoom;
    }
}
