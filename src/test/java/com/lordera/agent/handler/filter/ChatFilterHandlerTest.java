package com.lordera.agent.handler.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordera.agent.ChatMultichannel;
import com.peldavik.qismo.chat.AppTestCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The bodies of POST api/v2/customer_rooms and the paging cursor, where the job tests would not notice a fault. */
public class ChatFilterHandlerTest extends AppTestCase {

    /** The body as the app's Retrofit sends it (Gson leaves nulls out). */
    private JsonObject body(int tab, List<String> channels, List<String> perChannel, String bot) {
        ChatFilterHandler.DataToFilter data = new ChatFilterHandler.DataToFilter(tab).set(channels, perChannel, bot, null, null, null);
        JsonObject body = ChatMultichannel.getInstance().getFilterHandler().createFilter(data, 25).toBlocking().single();
        return body == null ? null : json(new Gson().toJson(body));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void filterBodiesFollowTheTabTheRoleAndTheSelection() {
        loginAs(2);
        // An agent's Ongoing tab asks for served rooms; a disabled bot filter sends false.
        assertEquals(json("{\"channels\":[],\"is_handled_by_bot\":false,\"serve_status\":\"served\",\"limit\":25}"),
                body(ChatFilterHandler.TYPE_ALL, null, null, "false"));
        assertEquals(json("{\"channels\":[],\"serve_status\":\"unserved\",\"limit\":25}"),
                body(ChatFilterHandler.TYPE_UNSERVED, null, null, null));
        // Telegram goes by source, other sources by their ticked channels; a custom channel by its identifier key.
        assertEquals(json("{\"channels\":[{\"channel_id\":51,\"source\":\"telegram\"},{\"channel_id\":71,\"source\":\"shopapp\"}],"
                        + "\"status\":\"resolved\",\"limit\":25}"),
                body(ChatFilterHandler.TYPE_RESOLVED, Arrays.asList("telegram", "custom"), Arrays.asList("shopapp_71"), null));
        // WhatsApp rooms by their window; resolved rooms have none, so nothing is asked.
        assertEquals("expired", body(ChatFilterHandler.TYPE_SERVED, Arrays.asList("wa", "wa_expired"), Arrays.asList("wa_11"), null)
                .get("status").getAsString());
        assertNull(body(ChatFilterHandler.TYPE_RESOLVED, Arrays.asList("wa", "wa_almost_expired"), Arrays.asList("wa_11"), null));
    }

    @Test
    public void pagingKeepsEachCursorOnceAndTheOneBeforeTheLast() {
        ChatFilterHandler.DataToFilter paging = new ChatFilterHandler.DataToFilter(ChatFilterHandler.TYPE_ALL);
        assertEquals("", paging.getLastCursor());
        paging.addCursorAfter("25");
        paging.addCursorAfter("50");
        paging.addCursorAfter("50");
        assertEquals("50", paging.getLastCursor());
        assertEquals("25", paging.getCursorBefore());
        paging.reset();
        assertEquals("", paging.getCursorBefore());
        JsonObject next = new ChatFilterHandler(null, null).onLoadMore("50", json("{\"limit\":25,\"cursor_after\":\"25\"}"))
                .toBlocking().single();
        assertEquals(json("{\"limit\":25,\"cursor_after\":\"50\"}"), next);
    }
}
