/*
 * Key/value pair that never hands out null: the constructors, setters and getters all pass values
 * through validate, which turns null into an empty string.
 */
package com.lordera.agent.data.model.userinfo;

import com.google.gson.annotations.SerializedName;

public class UserPropertiesItem {

	@SerializedName("value")
	private String value;

	@SerializedName("key")
	private String key;

	public UserPropertiesItem() {
		value = "";
		key = "";
	}

	public UserPropertiesItem(String value, String key) {
		this.value = validate(value);
		this.key = validate(key);
	}

	public void setValue(String value) {
		this.value = validate(value);
	}

	/**
	 * Gson writes the field directly and bypasses the setter, so the getter validates again and
	 * stores the empty string back.
	 */
	public String getValue() {
		value = validate(value);
		return value;
	}

	public void setKey(String key) {
		this.key = validate(key);
	}

	public String getKey() {
		key = validate(key);
		return key;
	}

	private String validate(String value) {
		return value == null ? "" : value;
	}
}
