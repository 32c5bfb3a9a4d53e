/*
 * Turns a broadcast carrying a chat comment into an intent for opening its chat room. onReceive
 * reads the "data" comment and stops if the notif_status extra is true. Otherwise it fetches the
 * room info on an IO thread and runs getChatRoom there. The subclass's startChatRoomActivity then
 * runs on the main thread. checkMessageRemoved decides whether the subclass gets the room or null,
 * and raises the stored unread count when it passes the room on.
 */
package com.lordera.agent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lordera.agent.handler.NotificationHandler;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class ChatNotification extends BroadcastReceiver {

    public static String NOTIF_STATUS = "notif_status";

    /**
     * Returns null if the data store already holds the comment. Otherwise it saves the comment
     * before returning the id, so a second call with the same comment returns null.
     */
    public static String getNotificationId(PeldavikComment peldavikComment) {
        if (PeldavikCore.getDataStore().isContains(peldavikComment)) {
            return null;
        }
        PeldavikCore.getDataStore().addOrUpdate(peldavikComment);
        return notificationId();
    }

    /**
     * The id is the app's package name with a fixed channel suffix, so it is the same for every
     * comment.
     */
    public static String notificationId() {
        return PeldavikCore.getApps().getPackageName() + ".peldavik.sdk.notification.channel";
    }

    /**
     * lastIndexOf finds the last occurrence of the phrase, and 34 is the phrase's length, so the
     * substring is the name after it. For example, "Ann handed over this conversation to bob"
     * yields "bob". The method is true only in agent sessions, for system events whose handover
     * target differs from the logged-in username.
     */
    public static boolean isHandedOverMessage(PeldavikComment peldavikComment) {
        String userNameAgent = PeldavikCore.getPeldavikAccount().getUsername();
        int index = peldavikComment.getMessage().lastIndexOf(" handed over this conversation to ");
        return SessionManager.isAgent() && peldavikComment.getType() == PeldavikComment.Type.SYSTEM_EVENT && index > -1 && !peldavikComment.getMessage().substring(index + 34).equals(userNameAgent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // getChatRoom runs later inside the stream and reads this field, so it must be set before
        // the request starts.
        this.context = context;

        PeldavikComment peldavikComment = intent.getParcelableExtra("data");
        if (peldavikComment != null) {
	        boolean statusSend = intent.getBooleanExtra(NOTIF_STATUS, false);
	        if(statusSend){
		        return;
	        }
            // The map step sits before observeOn, so getChatRoom and its data store writes run on
            // the IO thread. Any error, including one from the request, is shown as a short toast
            // with its message.
            PeldavikApi.getInstance().getChatRoomInfo(peldavikComment.getRoomId())
                    .map(this::getChatRoom).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            chatIntent -> startChatRoomActivity(context, chatIntent),
                            throwable -> Toast.makeText(context, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    private Context context;

    public abstract Intent getChatRoomActivity(Context context, PeldavikChatRoom peldavikChatRoom);

    public abstract void startChatRoomActivity(Context context, Intent intent);

    /**
     * Returns true only when the last comment is a system event from someone else whose text
     * contains "removed" or "resolved", or when the room has options and NotificationHandler
     * classes it as a notification room. In every other case the unread count goes up by one and
     * the room is saved. Example: another user's system event "X resolved this chat" returns true
     * and leaves the count unchanged.
     */
    public static boolean checkMessageRemoved(PeldavikChatRoom chatRoom) {
        if(chatRoom.getLastComment().getType().equals(PeldavikComment.Type.SYSTEM_EVENT)){
            if(chatRoom.getLastComment().isMyComment() || (!chatRoom.getLastComment().getMessage().contains("removed") && !chatRoom.getLastComment().getMessage().contains("resolved") && (chatRoom.getOptions() == null || !NotificationHandler.isChatRoomTypeNotification(chatRoom)))){
                chatRoom.setUnreadCount(chatRoom.getUnreadCount() + 1);
                PeldavikCore.getDataStore().addOrUpdate(chatRoom);
            }else{
                return true;
            }
        }else{
            chatRoom.setUnreadCount(chatRoom.getUnreadCount() + 1);
            PeldavikCore.getDataStore().addOrUpdate(chatRoom);
        }

        return false;
    }

    /**
     * A true result passes null to getChatRoomActivity, so the subclass gets no room for removed
     * or resolved events.
     */
    private Intent getChatRoom(PeldavikChatRoom peldavikChatRoom) {
        if(checkMessageRemoved(peldavikChatRoom)){
            return getChatRoomActivity(context, null);
        }else{
            return getChatRoomActivity(context, peldavikChatRoom);
        }
    }
}
