/*
 * Drives pushes through the app's messaging service and checks what each one changes on screen and
 * in the SDK's store. Each test logs in, opens room 110's chat by its customer name, builds a
 * customer comment, then hands it to push under an event name. waitUntil polls until the view tree
 * shows or loses the text. The comment's JSON carries unique_temp_id, which both the store lookup
 * and the delete push use to reach the same comment.
 */
package com.peldavik.qismo.chat.service;

import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonParser;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.sdk.chat.core.PeldavikCore;

import org.junit.Test;

/**
 * I1: pushes through the app's FCM service as the push service drives them (the device token: LogoutTest).
 */
public class FirebaseServiceTest extends AppTestCase {

    @Test
    public void pushedCommentReachesSdkOpenRoomAndList() {
        // Home stays referenced so that its list can be checked after the room, since both must
        // show the pushed text.
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, "Joko Santoso");
        // Waiting for the room's existing message first means the push arrives into a room that
        // has already loaded.
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Where can I see my invoice?") != null);

        String comment = customerComment(110, "Is my parcel insured?");
        push("post_comment", comment);

        waitUntil(() -> findText(room.getWindow().getDecorView(), "Is my parcel insured?") != null);
        waitUntil(() -> findText(home.getWindow().getDecorView(), "Is my parcel insured?") != null);
        // Looking the comment up by its unique_temp_id shows the SDK stored the pushed comment,
        // not only drew it.
        assertNotNull(PeldavikCore.getDataStore().getComment(
                JsonParser.parseString(comment).getAsJsonObject().get("unique_temp_id").getAsString()));
    }

    @Test
    public void deleteMessagePushRemovesCommentFromOpenRoom() {
        MessageActivity room = openRoom(loginAs(2), "Joko Santoso");
        String comment = customerComment(110, "Sorry, wrong chat");
        push("post_comment", comment);
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Sorry, wrong chat") != null);

        String uniqueId = JsonParser.parseString(comment).getAsJsonObject().get("unique_temp_id").getAsString();
        // The delete push reuses the posted comment's unique id with is_hard_delete true, and the
        // open room must then drop the text.
        push("delete_message", "{\"room_id\":110,\"unique_ids\":[\"" + uniqueId + "\"],\"is_hard_delete\":true}");
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Sorry, wrong chat") == null);
    }
}
