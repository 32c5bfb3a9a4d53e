/*
 * Gson model of an account balance. Credits arrives as text, while quota and free_session are
 * whole numbers, and there are no setters for any of the three.
 */
package com.lordera.agent.data.model.cbpwa.estimationcharge;

import com.google.gson.annotations.SerializedName;

public class CurrentBalance {

	/**
	 * Held as a String, so callers must parse it before doing arithmetic with the int quota.
	 */
	@SerializedName("credits")
	private String credits;

	@SerializedName("quota")
	private int quota;

	@SerializedName("free_session")
	private int freeSession;

	public String getCredits(){
		return credits;
	}

	public int getQuota(){
		return quota;
	}

	public int getFreeSession() {
		return freeSession;
	}
}
