/*
 * Gson model for a body whose configs array maps to a list of ConfigsItem, which is null when the
 * key is missing.
 */
package com.lordera.agent.data.model.ticketing.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data{

	@SerializedName("configs")
	private List<ConfigsItem> configs;

	public List<ConfigsItem> getConfigs() {
		return configs;
	}

	public void setConfigs(List<ConfigsItem> configs) {
		this.configs = configs;
	}
}
