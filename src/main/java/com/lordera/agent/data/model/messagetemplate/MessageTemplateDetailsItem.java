/*
 * Gson-mapped details for one template entry: content text, argument count, approval status, test
 * flag, language and rejection reason. toString shows a lookup of the language value instead of
 * the content, so anything that renders these items as strings shows that lookup.
 */
package com.lordera.agent.data.model.messagetemplate;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.util.text.LanguageUtils;

public class MessageTemplateDetailsItem {

	@SerializedName("number_of_arguments")
	private int numberOfArguments;

	@SerializedName("approval_status")
	private int approvalStatus;

	@SerializedName("tested")
	private boolean tested;

	/**
	 * Object-typed, so Gson keeps whatever JSON shape arrives, or null when the key is absent.
	 */
	@SerializedName("rejection_reason")
	private Object rejectionReason;

	@SerializedName("language")
	private String language;

	@SerializedName("id")
	private int id;

	@SerializedName("content")
	private String content;


	public int getNumberOfArguments() {
		return numberOfArguments;
	}

	public void setNumberOfArguments(int numberOfArguments) {
		this.numberOfArguments = numberOfArguments;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public Object getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(Object rejectionReason) {
		this.rejectionReason = rejectionReason;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Delegates to LanguageUtils.get with the raw language field, which is null if the key was
	 * missing.
	 */
	@Override
	public String toString() {
		return LanguageUtils.get(language);
	}
}
