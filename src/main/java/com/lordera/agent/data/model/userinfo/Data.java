/*
 * Gson model for user info: a user id, two timing values and an Extras object that carries the
 * user properties. The timing values under first_agent_response_time and first_initiated are raw
 * strings, so callers must interpret them themselves. Any missing key leaves its field null.
 */
package com.lordera.agent.data.model.userinfo;

import com.google.gson.annotations.SerializedName;

public class Data{

	@SerializedName("first_agent_response_time")
	private String firstAgentResponseTime;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("first_initiated")
	private String firstInitiated;

	@SerializedName("extras")
	private Extras extras;

	public void setFirstAgentResponseTime(String firstAgentResponseTime) {
		this.firstAgentResponseTime = firstAgentResponseTime;
	}

	public String getFirstAgentResponseTime() {
		return firstAgentResponseTime;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setFirstInitiated(String firstInitiated) {
		this.firstInitiated = firstInitiated;
	}

	public String getFirstInitiated() {
		return firstInitiated;
	}

	public void setExtras(Extras extras) {
		this.extras = extras;
	}

	public Extras getExtras() {
		return extras;
	}
}
