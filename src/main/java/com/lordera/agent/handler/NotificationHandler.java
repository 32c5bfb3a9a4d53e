/*
 * Classifies chat rooms, payloads and comments as notifications, hidden rooms or leave-room
 * events. It uses room options, JSON payload fields and the current session role. The checks gated
 * by isSpv ask the chat room repository and wait for its answer. The leave-room check compares
 * system messages with a sentence built from the logged-in username.
 */
package com.lordera.agent.handler;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {
    private static final String NOTIFICATION = "notifications";
    private static String USER_NAME_LOGIN = "";

    public static boolean isChatRoomTypeNotification(PeldavikChatRoom chatRoom) {
        JSONObject object = chatRoom.getOptions();
        return object != null && object.optString("qismo_room_type").equals("notifications");
    }

    public static boolean isChatRoomNotification(String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        return object.optString("room_name").equals("notifications");
    }

    public static boolean isNotificationType(String payload) {
        return JsonParsingHandler.getMessageType(payload).equals("notifications");
    }

    /**
     * Only when SessionManager.isSpv() holds: toBlocking().single() blocks the calling thread
     * until the repository emits, and single() throws unless exactly one value arrives. Otherwise
     * the result is always false. notVerifiedEligible works the same way.
     */
    public static boolean validateToHideByChannel(long chatRoomId) {
        if (SessionManager.isSpv()) {
            return !ChatMultichannel.getInstance().getChatRoomRepository().validateToShowByChannel(chatRoomId)
                    .toBlocking()
                    .single();
        } else {
            return false;
        }
    }

    public static boolean notVerifiedEligible(long chatRoomId) {
        if (SessionManager.isSpv()) {
            return !ChatMultichannel.getInstance().getChatRoomRepository().verifyEligible(chatRoomId)
                    .toBlocking()
                    .single();
        } else {
            return false;
        }
    }

    public static boolean isLeaveRoom(PeldavikComment comment) {
        if (comment.getType().equals(PeldavikComment.Type.SYSTEM_EVENT)) {
            return isLeaveRoom(comment.getMessage());
        } else {
            return false;
        }
    }

    public static boolean isLeaveRoom(String payload) {
        if (SessionManager.isAgent()) {
            // Exact, case-sensitive match of the whole message.
            return payload.equals(getUserNameLogin() + " left this conversation via the Leave Room feature");
        } else {
            return false;
        }
    }

    /**
     * Looked up from PeldavikCore on the first call and kept in a static field. An empty username
     * leads to a new lookup on the next call.
     */
    private static String getUserNameLogin() {
        if (USER_NAME_LOGIN.isEmpty()) {
            USER_NAME_LOGIN = PeldavikCore.getPeldavikAccount().getUsername();
        }
        return USER_NAME_LOGIN;
    }
}
