/*
 * Value for one template button at a given index. The UI can build it directly, or create can
 * rebuild it from the JSON object that toString emits when RequestBroadcast is saved as text.
 */
package com.lordera.agent.data.model.wapricing.broadcast.send;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ButtonParamsItem {

	@SerializedName("values")
	private String values;

	@SerializedName("index")
	private int index;

	@SerializedName("type")
	private String type;

	public ButtonParamsItem(String values, int index, String type){
		this.values = values;
		this.index = index;
		this.type = type;
	}

	/**
	 * Returns null for a missing or JSON-null object. Absent keys become "" and 0 through
	 * optString and optInt.
	 */
	public static ButtonParamsItem create(JSONObject json){
		if(json != null && json != JSONObject.NULL){
			return new ButtonParamsItem(json.optString("values"),
					json.optInt("index"),
					json.optString("type"));
		}
		return null;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getValues() {
		return values;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		// JSONObject.quote escapes quotes and backslashes in user text. index is written as a
		// string, e.g. "index": "2", which optInt in create still reads back as 2.
		return "{ \"values\": " + JSONObject.quote(values) + "," +
				"\"index\": \"" + index + "\"," +
				"\"type\": \"" + type + "\"" +
				"}";
	}
}
