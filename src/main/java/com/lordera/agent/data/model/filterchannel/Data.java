/*
 * Holds the "customer_rooms" list from a Gson-parsed response; Meta.getCursorAfter reads the last
 * room of this list when no cursor arrived.
 */
package com.lordera.agent.data.model.filterchannel;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.customerroom.CustomerRoom;

import java.util.List;

public class Data {

    @SerializedName("customer_rooms")
    private List<CustomerRoom> customerRooms;

    public void setCustomerRooms(List<CustomerRoom> customerRooms) {
        this.customerRooms = customerRooms;
    }

    public List<CustomerRoom> getCustomerRooms() {
        return customerRooms;
    }
}
