package com.peldavik.qismo.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.peldavik.qismo.chat.service.FirebaseService;
import com.peldavik.jupuk.JupukActivity;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the chat-room tests: a room opened after a login, its rows as the user sees them, the
 * user's taps on actions and pickers, the server stand-in read through its HTTP paths, and a
 * customer writing there whose comment reaches the app as a push.
 */
@Config(shadows = ShadowRecordingMediaRecorder.class)
public abstract class RoomTestCase extends AppTestCase {

    /** Logs in with the role (notifications already allowed) and opens the room by tapping its row in Home's list. */
    protected MessageActivity openRoom(int role, long roomId) {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        HomePageTabActivity home = loginAs(role);
        // The room reads the features Home fetched; Home gives its logout item an action once they are in.
        waitUntil(() -> home.findViewById(R.id.tv_logout).hasOnClickListeners());
        return openRoom(home, roomId);
    }

    /** Taps the room's row in Home's list and answers the room once its messages show. */
    @Override
    protected MessageActivity openRoom(Activity home, long roomId) {
        MessageActivity room = super.openRoom(home, roomId);
        waitUntil(() -> list(room) != null && list(room).getAdapter() != null
                && list(room).getAdapter().getItemCount() > 0 && list(room).getVisibility() == View.VISIBLE);
        return room;
    }

    protected static RecyclerView list(Activity room) {
        return room.findViewById(R.id.rv_data);
    }

    protected int rows(Activity room) {
        return list(room).getAdapter().getItemCount();
    }

    /** Scrolls the row into view and answers its view (null past the end of the list). */
    protected View row(Activity room, int position) {
        RecyclerView list = list(room);
        list.scrollToPosition(position);
        idle();
        if (list.findViewHolderForAdapterPosition(position) == null && position < rows(room)) {
            // A layout still to come, or a message arriving meanwhile that scrolls the list: scroll again, as a user does.
            waitUntil(() -> {
                if (list.findViewHolderForAdapterPosition(position) != null) return true;
                list.scrollToPosition(position);
                return false;
            });
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The visible texts of a view tree, each in brackets. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    /** The adapter position of the row showing the text, or -1. */
    protected int find(Activity room, String text) {
        for (int i = 0; i < rows(room); i++) {
            View row = row(room, i);
            if (row != null && texts(row).contains(text)) return i;
        }
        return -1;
    }

    /** The room as the chat server shows it to the logged-in account (unread_count, last_comment). */
    protected static JsonObject chatRoom(long roomId) {
        return serverCall("GET", "api/v2/sdk/rooms_info?room_ids=" + roomId, null)
                .getAsJsonObject("results").getAsJsonArray("rooms").get(0).getAsJsonObject();
    }

    /** The customer writes in the room; the comment reaches the app as the push service delivers it. */
    protected void customerSays(long roomId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("message", text);
        push(serverCall("POST", "stub/customer_comment", body.toString())
                .getAsJsonObject("results").getAsJsonObject("comment"));
    }

    /** The push service hands the comment to the app. */
    protected void push(JsonObject comment) {
        Map<String, String> data = new HashMap<>();
        data.put("peldavik_sdk", "post_comment");
        data.put("payload", comment.toString());
        RemoteMessage push = new RemoteMessage.Builder("app").setData(data).build();
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(push);
        idle();
    }

    /** Taps the item of the action bar (or action mode) shown with the menu id. */
    protected void tapAction(Activity activity, int itemId) {
        View item = findActionView(activity, itemId);
        if (item == null) throw new AssertionError("no action " + activity.getResources().getResourceEntryName(itemId));
        click(item);
    }

    /** The shown action bar (or action mode) item with the menu id, or null. */
    protected static View findActionView(Activity activity, int itemId) {
        return findAction(activity.getWindow().getDecorView(), itemId);
    }

    private static View findAction(View view, int itemId) {
        if (view instanceof androidx.appcompat.view.menu.ActionMenuItemView && view.isShown()
                && ((androidx.appcompat.view.menu.ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAction(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The room's newest comment on the chat server. */
    protected static JsonObject lastComment(long roomId) {
        return chatRoom(roomId).getAsJsonObject("last_comment");
    }

    /** The room's newest comments on the chat server, newest first. */
    protected static JsonArray comments(long roomId) {
        return serverCall("GET", "api/v2/sdk/get_room_by_id?id=" + roomId, null)
                .getAsJsonObject("results").getAsJsonArray("comments");
    }

    /** The user allowed the permissions. */
    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A small PNG file on the device's storage. */
    protected static File png(String name) {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
            Files.write(file.toPath(), Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** In the picker the caller opened, the user picks the files from the system picker. */
    protected void pick(Activity caller, File... files) {
        Activity picker = follow(JupukActivity.class);
        Intent system = waitForStartedActivity();
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("picked", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, picked);
        returnResult(caller, picker.getIntent(), picker);
    }
}
