/*
 * Gson model with one flag, read from the JSON key is_agent_takeover_enabled, that stays false
 * when the key is absent.
 */
package com.lordera.agent.data.model.takeover;

import com.google.gson.annotations.SerializedName;

public class Data{

	@SerializedName("is_agent_takeover_enabled")
	private boolean isAgentTakeoverEnabled;

	public void setIsAgentTakeoverEnabled(boolean isAgentTakeoverEnabled){
		this.isAgentTakeoverEnabled = isAgentTakeoverEnabled;
	}

	public boolean isIsAgentTakeoverEnabled(){
		return isAgentTakeoverEnabled;
	}
}
