/*
 * Plain holder for a list of QismoAppId entries; the whole list is read and replaced through its
 * getter and setter.
 */
package com.lordera.agent.data.model.appid;

import java.util.List;

public class DataQismoAppIds {

	private List<QismoAppId> appIds;

	public List<QismoAppId> getAppIds() {
		return appIds;
	}

	public void setAppIds(List<QismoAppId> appIds) {
		this.appIds = appIds;
	}
}
