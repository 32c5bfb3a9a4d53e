/*
 * Top-level Gson shape of the template response: a status code plus the Data payload and the Meta
 * paging block, all read through getters.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import com.google.gson.annotations.SerializedName;

public class WaBroadcastTemplate{

	@SerializedName("data")
	private Data data;

	@SerializedName("meta")
	private Meta meta;

	@SerializedName("status")
	private int status;

	public Data getData(){
		return data;
	}

	public Meta getMeta() {
		return meta;
	}

	public int getStatus(){
		return status;
	}
}
