/*
 * Gson wrapper that unpacks the contact object of a customer contact response.
 */
package com.lordera.agent.data.model.contact.customer;

import com.google.gson.annotations.SerializedName;

public class Data{
	@SerializedName("contact")
	private CustomerContact contact;

	public CustomerContact getContact(){
		return contact;
	}

	public void setContact(CustomerContact contact) {
		this.contact = contact;
	}

}
