package com.lordera.agent.data.repository.impl;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.peldavik.qismo.chat.AppTestCase;

import org.junit.Test;

/** The estimation rule of getEstimationCharge, on the server stand-in's estimates. */
public class MultichannelRepositoryImplTest extends AppTestCase {

    /** {pricing_category, source, price, availability} for a session in the room, after setting the app's balances. */
    private String estimate(String balances, int roomId, Integer templateId) {
        serverCall("POST", "stub/wa", balances);
        JsonObject[] result = new JsonObject[1];
        ChatMultichannel.getInstance().getMultichannelRepository().getEstimationCharge(roomId, templateId,
                estimate -> result[0] = estimate, error -> { throw new AssertionError(error); });
        waitUntil(() -> result[0] != null);
        return result[0].get("source").getAsString() + " " + result[0].get("price").getAsFloat() + " "
                + result[0].get("availability").getAsBoolean();
    }

    @Test
    public void freeSessionsOrQuotaOnlyWhenTheyCoverThePriceElseCredits() {
        loginAs(1);
        // room 102: the customer's window is open (user_initiate); room 103: expired (business initiated)
        assertEquals("free_sessions 1.0 true", estimate("{}", 102, null));
        assertEquals("credits 150.0 true", estimate("{\"free_session\":\"0\"}", 102, null));
        assertEquals("quota 1.0 true", estimate("{}", 103, 3));
        // marketing costs 500 at the server, but a quota that does not cover it is charged a fixed 450 credits
        assertEquals("credits 450.0 true", estimate("{\"quota\":\"0.5\",\"credits\":\"450\"}", 103, 3));
        assertEquals("credits 450.0 false", estimate("{\"credits\":\"449\"}", 103, 3));
        // without a quota plan the server charges credits itself, and its price (utility: 300) is kept
        assertEquals("credits 300.0 false", estimate("{\"quota\":null,\"credits\":\"299.99\"}", 103, 2));
    }
}
