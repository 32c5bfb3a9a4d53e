package com.peldavik.qismo.chat.service;

import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonParser;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.sdk.chat.core.PeldavikCore;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * I1: pushes and the device token, through the app's FCM service as the push service drives it.
 */
public class FirebaseServiceTest extends AppTestCase {

    @Test
    public void pushedCommentReachesSdkOpenRoomAndList() {
        HomePageTabActivity home = loginAs(2);
        MessageActivity room = openRoom(home, "Joko Santoso");
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Where can I see my invoice?") != null);

        String comment = customerComment(110, "Is my parcel insured?");
        push("post_comment", comment);

        waitUntil(() -> findText(room.getWindow().getDecorView(), "Is my parcel insured?") != null);
        waitUntil(() -> findText(home.getWindow().getDecorView(), "Is my parcel insured?") != null);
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
        push("delete_message", "{\"room_id\":110,\"unique_ids\":[\"" + uniqueId + "\"],\"is_hard_delete\":true}");
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Sorry, wrong chat") == null);
    }

    @Test
    public void newTokenIsRegisteredAndLogoutRemovesIt() {
        HomePageTabActivity home = loginAs(2);
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("fcm-device-1");
        waitUntil(() -> "fcm-device-1".equals(deviceToken()));

        waitUntil(() -> home.findViewById(R.id.tv_logout).hasOnClickListeners());
        click(home, R.id.tv_logout);
        waitForStartedActivity();
        waitUntil(() -> deviceToken() == null);
    }

    private static String deviceToken() {
        com.google.gson.JsonElement token = serverCall("POST", "stub/user", "{\"email\":\"" + AGENT + "\"}").get("device_token");
        return token == null || token.isJsonNull() ? null : token.getAsString();
    }
}
