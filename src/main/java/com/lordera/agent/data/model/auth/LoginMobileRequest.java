/*
 * Mutable values for a mobile login request; only setQismoUrl does any work, making sure the
 * stored URL ends with a slash.
 */
package com.lordera.agent.data.model.auth;

public class LoginMobileRequest {
	String nonce;
	String longLiveId;
	String appId;
	private String qismoUrl;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getLongLiveId() {
		return longLiveId;
	}

	public void setLongLiveId(String longLiveId) {
		this.longLiveId = longLiveId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getQismoUrl() {
		return qismoUrl;
	}

	public void setQismoUrl(String qismoUrl) {
		// Adds at most one slash, so paths can be appended directly: "base" becomes "base/" and
		// "base/" is kept as it is. A null argument throws NullPointerException.
		if (!qismoUrl.endsWith("/")) {
			qismoUrl += "/";
		}
		this.qismoUrl = qismoUrl;
	}
}
