/*
 * Gson holder that maps the added_agent JSON key to an AddedAgent object, exposed through a plain
 * getter and setter.
 */
package com.lordera.agent.data.model.addagent;

import com.google.gson.annotations.SerializedName;

public class Data {

	@SerializedName("added_agent")
	private AddedAgent addedAgent;

	public AddedAgent getAddedAgent() {
		return addedAgent;
	}

	public void setAddedAgent(AddedAgent addedAgent) {
		this.addedAgent = addedAgent;
	}
}
