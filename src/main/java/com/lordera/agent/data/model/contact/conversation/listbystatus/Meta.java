/*
 * Gson target for the paging metadata of the list-by-status response: a count and two opaque
 * cursor strings, with setters that let code overwrite any of them.
 */
package com.lordera.agent.data.model.contact.conversation.listbystatus;

import com.google.gson.annotations.SerializedName;

public class Meta{
	@SerializedName("current_total")
	private int currentTotal;

	@SerializedName("cursor_after")
	private String cursorAfter;

	@SerializedName("cursor_before")
	private String cursorBefore;

	public int getCurrentTotal(){
		return currentTotal;
	}

	public void setCurrentTotal(int currentTotal) {
		this.currentTotal = currentTotal;
	}

	public String getCursorAfter(){
		return cursorAfter;
	}

	public void setCursorAfter(String cursorAfter) {
		this.cursorAfter = cursorAfter;
	}

	public String getCursorBefore(){
		return cursorBefore;
	}

	public void setCursorBefore(String cursorBefore) {
		this.cursorBefore = cursorBefore;
	}


}
