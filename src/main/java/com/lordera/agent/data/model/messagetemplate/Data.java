/*
 * Gson-mapped template settings: a quota count, an enabled flag and one nested MessageTemplate
 * read from the "hsm_template" key.
 */
package com.lordera.agent.data.model.messagetemplate;

import com.google.gson.annotations.SerializedName;

public class Data {

	@SerializedName("hsm_quota")
	private int hsmQuota;

	@SerializedName("enabled")
	private boolean enabled;

	@SerializedName("hsm_template")
	private MessageTemplate messageTemplate;

	public MessageTemplate getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(MessageTemplate messageTemplate) {
		this.messageTemplate = messageTemplate;
	}

	/**
	 * Returns the field parsed from "hsm_quota"; its setter is setHsmQuota, so the getter and
	 * setter names differ for one value.
	 */
	public int getMessageTemplateQuota() {
		return hsmQuota;
	}

	public void setHsmQuota(int hsmQuota) {
		this.hsmQuota = hsmQuota;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
