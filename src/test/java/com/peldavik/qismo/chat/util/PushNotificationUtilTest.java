/*
 * Tests the notifications that pushed comments raise. push() delivers a server event, and the
 * helpers read the shadow NotificationManager's active notifications, matched by an id equal to
 * the room id, along with the badge counter in SharedPreferences. The cases cover two customer
 * comments giving two notifications and a badge of 2, a tap opening the room above Home, no
 * notification for the agent's own comment or its own leave event, and a supervisor getting no
 * notification for a room after the server narrows its channels.
 */
package com.peldavik.qismo.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.gson.JsonObject;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.qismo.chat.ui.activity.NotificationTrampolineActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * I2: the notification PushNotificationUtil shows for a pushed comment, and what it skips.
 */
public class PushNotificationUtilTest extends AppTestCase {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The chat notification of the room (the app posts it under the room id). */
    private static Notification roomNotification(int roomId) {
        // Scans every active notification and returns null when none has the room's id.
        for (StatusBarNotification sbn : notifications().getActiveNotifications()) {
            if (sbn.getId() == roomId) return sbn.getNotification();
        }
        return null;
    }

    private static int badge() {
        // Reads 0 when the badge has never been written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.peldavik.chat", Context.MODE_PRIVATE).getInt("badge_total", 0);
    }

    @Test
    public void pushShowsRoomNotificationWithBadgeAndTapOpensRoom() throws Exception {
        loginAs(2);
        push("post_comment", customerComment(110, "Is my parcel insured?"));
        push("post_comment", customerComment(105, "And to Lombok?"));
        // Two comments in two rooms give two notifications and a badge of 2.
        waitUntil(() -> roomNotification(110) != null && roomNotification(105) != null);
        assertEquals(2, badge());
        Notification notification = roomNotification(110);
        assertEquals("Is my parcel insured?", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content PendingIntent acts like a tap on the notification.
        notification.contentIntent.send();
        follow(NotificationTrampolineActivity.class);
        // Robolectric hands the task stack over top first: the room, then Home beneath it.
        MessageActivity room = follow(MessageActivity.class);
        // The next start after the room is Home, which sits beneath it.
        assertEquals(HomePageTabActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        waitUntil(() -> findText(room.getWindow().getDecorView(), "Is my parcel insured?") != null);
    }

    /** A comment pushed by the chat server that the customer did not write. */
    private static String comment(int id, long roomId, String type, String email, String message) {
        // Builds the comment JSON with Gson. unique_temp_id is derived from the id (90001 gives
        // "srv_90001"), and the timestamp is the current instant in ISO-8601.
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("unique_temp_id", "srv_" + id);
        c.addProperty("room_id", roomId);
        c.addProperty("room_name", "Room " + roomId);
        c.addProperty("message", message);
        c.addProperty("type", type);
        c.add("payload", new JsonObject());
        c.add("extras", new JsonObject());
        c.addProperty("email", email);
        c.addProperty("username", email);
        c.addProperty("timestamp", java.time.Instant.now().toString());
        return c.toString();
    }

    @Test
    public void agentIsNotNotifiedOfOwnCommentsOrOwnLeaving() {
        loginAs(2);
        // A text comment sent under the AGENT email, and a system_event about leaving the room.
        push("post_comment", comment(90001, 109, "text", AGENT, "Thanks for waiting"));
        push("post_comment", comment(90002, 102, "system_event", "system", "Budi Agent left this conversation via the Leave Room feature"));
        push("post_comment", customerComment(110, "Hello?"));
        waitUntil(() -> roomNotification(110) != null);
        assertNull(roomNotification(109));
        assertNull(roomNotification(102));
        // Only the customer's comment counts toward the badge.
        assertEquals(1, badge());
    }

    @Test
    public void supervisorIsNotNotifiedOfRoomsOutsideItsChannels() throws Exception {
        loginAs(3);
        // Home's channel refresh job stores the channels; the server then drops channel 11 from the supervisor.
        runScheduledJobs();
        waitUntil(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("channel_ids", "").isEmpty());
        // The server now returns this list, which lacks 11, for the supervisor.
        serverCall("POST", "stub/user", "{\"email\":\"" + SPV + "\",\"channel_ids\":[12,13,14,21,31,41,51,61,71]}");
        push("post_comment", customerComment(101, "Anyone there?"));
        push("post_comment", customerComment(115, "Hi again"));
        waitUntil(() -> roomNotification(115) != null);
        // Room 101 gets no notification while room 115 does, so the skip follows the narrowed
        // channel list.
        assertNull(roomNotification(101));
    }
}
