/*
 * Gson target for the data object of a list-by-status response, which holds the customer rooms
 * found under the customer_rooms key.
 */
package com.lordera.agent.data.model.contact.conversation.listbystatus;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.customerroom.CustomerRoom;

import java.util.List;

public class Data{
	@SerializedName("customer_rooms")
	private List<CustomerRoom> customerRooms;

	public List<CustomerRoom> getCustomerRooms(){
		return customerRooms;
	}

	public void setCustomerRooms(List<CustomerRoom> customerRooms) {
		this.customerRooms = customerRooms;
	}

}
