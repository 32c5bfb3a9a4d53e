/*
 * Receives Firebase Cloud Messaging callbacks and passes messages tagged peldavik_sdk to the
 * Peldavik SDK. When a user is set up, it reconnects the pusher if needed and then routes the
 * payload by type: post_comment goes through comment parsing, and delete_message and clear_room go
 * to the SDK's notification handler. handleMessageReceived is public and static and returns
 * whether it claimed the message.
 */
package com.lordera.agent.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikPusherApi;

import org.json.JSONObject;

public class PeldavikFirebaseService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		// Each new FCM token is registered with Peldavik so that pushes keep reaching this device.
		PeldavikCore.registerDeviceToken(token);
	}

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleMessageReceived(remoteMessage);
    }

    /**
     * Returns true for any message with a peldavik_sdk key, even with no user set up, no payload or
     * an unknown type. false leaves the message to other handlers.
     */
    public static boolean handleMessageReceived(RemoteMessage remoteMessage) {
	    Log.i("FIREBASE_NOTIF", "handleMessageReceived: "+remoteMessage.getData());
        if (remoteMessage.getData().containsKey("peldavik_sdk")) {
            if (PeldavikCore.hasSetupUser()) {
                // The reconnect happens for every claimed message, even one without a payload.
                if (!PeldavikPusherApi.getInstance().isConnected()) {
                    PeldavikPusherApi.getInstance().restartConnection();
                }
                if (remoteMessage.getData().containsKey("payload")) {
                    // The peldavik_sdk value chooses the handler. Other values are ignored.
                    if (remoteMessage.getData().get("peldavik_sdk").equals("post_comment")) {
                        handlePostCommentEvent(remoteMessage);
                    } else if (remoteMessage.getData().get("peldavik_sdk").equals("delete_message")) {
                        handleDeleteCommentsEvent(remoteMessage);
                    } else if (remoteMessage.getData().get("peldavik_sdk").equals("clear_room")) {
                        handleClearComments(remoteMessage);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A payload that does not parse to a comment is dropped silently. Otherwise it goes to
     * handleReceivedComment, the SDK's handler for received comments.
     */
    private static void handlePostCommentEvent(RemoteMessage remoteMessage) {
        PeldavikComment peldavikComment = PeldavikPusherApi.jsonToComment(remoteMessage.getData().get("payload"));
        if (peldavikComment == null) {
            return;
        }
        PeldavikPusherApi.handleReceivedComment(peldavikComment);

    }

    /**
     * The payload is parsed into a JSONObject. A parse error or any exception from the handler is
     * only printed, and the message still counts as handled.
     */
    private static void handleDeleteCommentsEvent(RemoteMessage remoteMessage) {
        try {
            PeldavikPusherApi.handleNotification(new JSONObject(remoteMessage.getData().get("payload")));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same path as handleDeleteCommentsEvent and leaves it to handleNotification to tell
     * the two payloads apart.
     */
    private static void handleClearComments(RemoteMessage remoteMessage) {
        try {
            PeldavikPusherApi.handleNotification(new JSONObject(remoteMessage.getData().get("payload")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
