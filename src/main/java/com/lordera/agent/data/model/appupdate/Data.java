/*
 * Gson holder that maps the mobile_version JSON key to a MobileVersion object, which stays null
 * when the key is absent.
 */
package com.lordera.agent.data.model.appupdate;

import com.google.gson.annotations.SerializedName;

public class Data {

	@SerializedName("mobile_version")
	private MobileVersion mobileVersion;

	public MobileVersion getMobileVersion() {
		return mobileVersion;
	}

	public void setMobileVersion(MobileVersion mobileVersion) {
		this.mobileVersion = mobileVersion;
	}
}
