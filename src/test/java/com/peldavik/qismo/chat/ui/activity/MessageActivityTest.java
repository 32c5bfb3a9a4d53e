package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.RoomTestCase;

import org.junit.Test;

public class MessageActivityTest extends RoomTestCase {

    /** C1: the history shows newest at the bottom, older pages load at the top, the room is read. */
    @Test
    public void readsHistoryLoadsOlderAndMarksRead() {
        for (int i = 1; i <= 25; i++) call("POST", "stub/customer_comment", "{\"room_id\":105,\"message\":\"Question " + i + "\"}");
        MessageActivity room = openRoom(2, 105);
        assertEquals(20, rows(room));
        assertTrue(texts(row(room, 0)).contains("Question 25"));
        waitUntil(() -> chatRoom(105).get("unread_count").getAsInt() == 0);

        row(room, rows(room) - 1);
        waitUntil(() -> rows(room) == 27);
        assertTrue(texts(row(room, 26)).contains("Do you ship to Bali?"));
        assertTrue(texts(row(room, 25)).contains("Yes, shipping to Bali takes 3 days."));
    }

    /** C1: an agent on a resolved room reads it but gets no composer. */
    @Test
    public void agentOnResolvedRoomHasNoComposer() {
        MessageActivity room = openRoom(2, 106);
        assertTrue(texts(row(room, 2)).contains("What time do you open?"));
        assertNotEquals(View.VISIBLE, room.findViewById(R.id.layout_message).getVisibility());
    }
}
