/*
 * Holds a list of tags from a data array and has a helper that reads data out of a raw JSON
 * element as a string.
 */
package com.lordera.agent.data.model.userinfo.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemTags {

	@SerializedName("data")
	private List<DataItemTags> data;

	public void setData(List<DataItemTags> data) {
		this.data = data;
	}

	public List<DataItemTags> getData() {
		return data;
	}


	/**
	 * Returns null when the element is null. Otherwise the element must be a JSON object whose
	 * data member holds a single primitive, because getAsJsonObject and getAsString throw on any
	 * other shape.
	 */
	public static String parseResponseTags(JsonElement replyTags){

		String value = null;

		if(replyTags != null) {
			JsonObject jsonObject = replyTags.getAsJsonObject();
			JsonElement jsonElement = jsonObject.get("data");
			value = jsonElement.getAsString();
		}
		return value;
	}

}
