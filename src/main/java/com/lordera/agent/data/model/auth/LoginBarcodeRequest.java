/*
 * Mutable bag of strings for a barcode login request, filled through setters and read back through
 * getters with no validation or transformation of any value.
 */
package com.lordera.agent.data.model.auth;

public class LoginBarcodeRequest {
	/**
	 * Six fields are package-private, so classes in the same package can assign them directly
	 * without the setters; only qismoUrl is private.
	 */
	String appId;
	String identityToken;
	String qismoKey;
	String qismoToken;
	String userType;
	String longLiveToken;
	private String qismoUrl;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getIdentityToken() {
		return identityToken;
	}

	public void setIdentityToken(String identityToken) {
		this.identityToken = identityToken;
	}

	public String getQismoKey() {
		return qismoKey;
	}

	public void setQismoKey(String qismoKey) {
		this.qismoKey = qismoKey;
	}

	public String getQismoToken() {
		return qismoToken;
	}

	public void setQismoToken(String qismoToken) {
		this.qismoToken = qismoToken;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getLongLiveToken() {
		return longLiveToken;
	}

	public void setLongLiveToken(String longLiveToken) {
		this.longLiveToken = longLiveToken;
	}

	public String getQismoUrl() {
		return qismoUrl;
	}

	/**
	 * Unlike LoginMobileRequest.setQismoUrl, this setter stores the URL as given, without adding a
	 * trailing slash.
	 */
	public void setQismoUrl(String qismoUrl) {
		this.qismoUrl = qismoUrl;
	}
}
