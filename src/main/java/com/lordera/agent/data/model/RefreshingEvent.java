/*
 * Immutable event value holding two flags that are set once in the constructor and afterwards only
 * read through the two getters.
 */
package com.lordera.agent.data.model;

public class RefreshingEvent {

	private final boolean isRefresh;
	private final boolean isChange;

	public RefreshingEvent(boolean isRefresh, boolean isChange) {
		this.isRefresh = isRefresh;
		this.isChange = isChange;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	public boolean isChange() {
		return isChange;
	}
}
