/*
 * Gson wrapper for the data object that carries a customer's property entries as a list under
 * customer_properties.
 */
package com.lordera.agent.data.model.contact.roperties;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data{
	@SerializedName("customer_properties")
	private List<CustomerPropertiesItem> customerProperties;

	public List<CustomerPropertiesItem> getCustomerProperties(){
		return customerProperties;
	}

	public void setCustomerProperties(List<CustomerPropertiesItem> customerProperties) {
		this.customerProperties = customerProperties;
	}

}
