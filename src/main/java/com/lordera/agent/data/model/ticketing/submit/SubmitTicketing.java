/*
 * Request body that Gson serializes with the keys id and ticket_payload; both values are set only
 * through the constructor and have no getters.
 */
package com.lordera.agent.data.model.ticketing.submit;

import com.google.gson.annotations.SerializedName;

public class SubmitTicketing {

	@SerializedName("id")
	private int id;

	@SerializedName("ticket_payload")
	private TicketPayload ticketPayload;

	public SubmitTicketing(int id, TicketPayload ticketPayload) {
		this.id = id;
		this.ticketPayload = ticketPayload;
	}
}
