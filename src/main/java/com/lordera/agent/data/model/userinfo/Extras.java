/*
 * Wraps the user_properties JSON array as a list of key/value UserPropertiesItem. The list is null
 * when the key is absent.
 */
package com.lordera.agent.data.model.userinfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Extras {

	@SerializedName("user_properties")
	private List<UserPropertiesItem> userProperties;

	public void setUserProperties(List<UserPropertiesItem> userProperties) {
		this.userProperties = userProperties;
	}

	public List<UserPropertiesItem> getUserProperties() {
		return userProperties;
	}

}
