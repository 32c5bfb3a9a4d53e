// Stand-in for the chat SDK's realtime client, written for this project from its callers.
// There is no MQTT broker here: realtime data arrives only as pushes, through
// handleReceivedComment and handleNotification, which the app's Firebase service calls.
package com.peldavik.sdk.chat.core.data.remote;

import android.os.Looper;
import android.util.Log;

import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.local.PeldavikDataStore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.model.PeldavikCoreChatConfig;
import com.peldavik.sdk.chat.core.event.PeldavikCommentDeletedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikMqttStatusEvent;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

/**
 * Handles pushed comments and room notifications, and sends read receipts.
 */
public class PeldavikPusherApi {
    private static final String TAG = "PeldavikPusherApi";
    private static final PeldavikPusherApi INSTANCE = new PeldavikPusherApi();

    private PeldavikPusherApi() {
    }

    public static PeldavikPusherApi getInstance() {
        return INSTANCE;
    }

    /**
     * Parses the protocol's comment JSON; null when it is not a comment.
     */
    public static PeldavikComment jsonToComment(String json) {
        try {
            return PeldavikComment.fromJson(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "not a comment: " + json, e);
            return null;
        }
    }

    /**
     * A comment pushed to this device. Someone else's comment first goes to the app's notification
     * listener (which checks the store to show each comment once); then the comment is stored and
     * posted as a {@link PeldavikCommentReceivedEvent}. Called on the main thread, the work moves
     * to a background thread, since the listener may block.
     */
    public static void handleReceivedComment(PeldavikComment peldavikComment) {
        Runnable task = () -> {
            PeldavikCoreChatConfig config = PeldavikCore.getChatConfig();
            if (!peldavikComment.isMyComment() && config.isEnableFcmPushNotification()
                    && config.getNotificationListener() != null) {
                config.getNotificationListener().onHandlePush(PeldavikCore.getApps(), peldavikComment);
            }
            PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
            EventBus.getDefault().post(new PeldavikCommentReceivedEvent(peldavikComment));
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PeldavikAndroidUtil.runOnBackgroundThread(task);
        } else {
            task.run();
        }
    }

    /**
     * The payload of a delete_message or clear_room push:
     * delete_message {"room_id":1,"unique_ids":["..."],"is_hard_delete":true} (is_hard_delete is
     * optional, true by default) removes those comments and posts a
     * {@link PeldavikCommentDeletedEvent} for each; clear_room {"room_ids":[1,2]} drops the stored
     * comments of those rooms.
     */
    public static void handleNotification(JSONObject payload) {
        PeldavikDataStore dataStore = PeldavikCore.getDataStore();
        JSONArray uniqueIds = payload.optJSONArray("unique_ids");
        if (uniqueIds != null) {
            long roomId = payload.optLong("room_id");
            boolean hardDelete = payload.optBoolean("is_hard_delete", true);
            for (int i = 0; i < uniqueIds.length(); i++) {
                String uniqueId = uniqueIds.optString(i);
                PeldavikComment comment = dataStore.getComment(uniqueId);
                if (comment == null) {
                    comment = jsonToComment("{\"room_id\":" + roomId + ",\"unique_temp_id\":" + JSONObject.quote(uniqueId) + "}");
                }
                comment.setDeleted(true);
                if (hardDelete) {
                    dataStore.delete(comment);
                } else {
                    dataStore.addOrUpdate(comment);
                }
                EventBus.getDefault().post(new PeldavikCommentDeletedEvent(comment, hardDelete));
            }
        }
        JSONArray roomIds = payload.optJSONArray("room_ids");
        if (roomIds != null) {
            for (int i = 0; i < roomIds.length(); i++) {
                long roomId = roomIds.optLong(i);
                for (PeldavikComment comment : dataStore.getObservableComments(roomId, Integer.MAX_VALUE).toBlocking().first()) {
                    dataStore.delete(comment);
                }
                PeldavikChatRoom room = dataStore.getChatRoom(roomId);
                if (room != null) {
                    room.setLastComment(null);
                    dataStore.addOrUpdate(room);
                }
            }
        }
    }

    /**
     * Pushes reach this device while a user is set up; there is no other connection to watch.
     */
    public boolean isConnected() {
        return PeldavikCore.hasSetupUser();
    }

    /**
     * There is no broker connection to restart; this reports the push channel's state, for the
     * screens that show whether realtime updates come in.
     */
    public void restartConnection() {
        EventBus.getDefault().post(isConnected() ? PeldavikMqttStatusEvent.CONNECTED : PeldavikMqttStatusEvent.DISCONNECTED);
    }

    /**
     * Without a broker there is no per-room topic: pushes arrive for every room of the user.
     */
    public void subscribeChatRoom(PeldavikChatRoom room) {
    }

    /**
     * See {@link #subscribeChatRoom(PeldavikChatRoom)}.
     */
    public void unsubsribeChatRoom(PeldavikChatRoom room) {
    }

    /**
     * Tells the server, in the background, that the room is read (and received) up to the comment.
     */
    public void markAsRead(long roomId, long commentId) {
        PeldavikApi.getInstance().updateCommentStatus(roomId, commentId, commentId)
                .subscribeOn(Schedulers.io())
                .subscribe(changed -> {
                }, throwable -> Log.w(TAG, "markAsRead failed", throwable));
    }
}
