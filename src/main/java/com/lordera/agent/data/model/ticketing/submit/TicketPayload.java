/*
 * Outgoing ticket body that Gson serializes under snake_case keys such as room_id,
 * customer_properties and tag. Callers fill it through setters, and only customerProperties has a
 * getter, so the rest is read only through serialization. It gathers room and channel details,
 * notes, customer and agent objects, and three lists: key/value UserPropertiesItem entries,
 * CustomerPropertiesItem entries and DataItemTags tags. Unset int fields stay 0 and unset
 * references stay null.
 */
package com.lordera.agent.data.model.ticketing.submit;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerPropertiesItem;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;

import java.util.List;

public class TicketPayload{

	@SerializedName("room_id")
	private int roomId;

	@SerializedName("channel_name")
	private String channelName;

	@SerializedName("notes")
	private String notes;

	@SerializedName("channel_type")
	private String channelType;

	@SerializedName("channel_id")
	private int channelId;

	@SerializedName("customer")
	private Customer customer;

	@SerializedName("agent")
	private Agent agent;

	@SerializedName("additional_info")
	private List<UserPropertiesItem> additionalInfo;

	@SerializedName("customer_properties")
	private List<CustomerPropertiesItem> customerProperties;

	@SerializedName("tag")
	private List<DataItemTags> tag;

	public void setRoomId(int roomId){
		this.roomId = roomId;
	}

	public void setChannelName(String channelName){
		this.channelName = channelName;
	}

	public void setAgent(Agent agent){
		this.agent = agent;
	}

	public void setNotes(String notes){
		this.notes = notes;
	}

	public void setAdditionalInfo(List<UserPropertiesItem> additionalInfo){
		this.additionalInfo = additionalInfo;
	}

	public void setTag(List<DataItemTags> tag){
		this.tag = tag;
	}

	public void setChannelType(String channelType){
		this.channelType = channelType;
	}

	public void setChannelId(int channelId){
		this.channelId = channelId;
	}

	public void setCustomer(Customer customer){
		this.customer = customer;
	}

	/**
	 * This is the only list that can be read back, so callers can inspect or edit the attached
	 * customer properties before sending.
	 */
	public List<CustomerPropertiesItem> getCustomerProperties() {
		return customerProperties;
	}

	public void setCustomerProperties(List<CustomerPropertiesItem> customerProperties) {
		this.customerProperties = customerProperties;
	}
}
