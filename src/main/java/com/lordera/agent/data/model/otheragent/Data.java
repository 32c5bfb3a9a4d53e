/*
 * Wraps the "agents" array of a Gson-parsed response as a list of AgentsItem; the list is null if
 * the key is absent.
 */
package com.lordera.agent.data.model.otheragent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

	@SerializedName("agents")
	private List<AgentsItem> agents;

	public List<AgentsItem> getAgents() {
		return agents;
	}

	public void setAgents(List<AgentsItem> agents) {
		this.agents = agents;
	}
}
