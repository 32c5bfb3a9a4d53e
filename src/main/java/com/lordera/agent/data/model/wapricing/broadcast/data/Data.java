/*
 * Gson target for the "data" object of a template response: the list of templates plus an integer
 * quota, readable only through getters.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data{

	@SerializedName("hsm_templates")
	private List<HsmTemplatesItem> hsmTemplates;

	@SerializedName("hsm_quota")
	private int hsmQuota;

	public List<HsmTemplatesItem> getHsmTemplates(){
		return hsmTemplates;
	}

	public int getHsmQuota(){
		return hsmQuota;
	}
}
