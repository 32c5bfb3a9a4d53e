/*
 * Builds the intents that carry a chat notification into the app. generateIntent packs a comment
 * and a from-UI flag, getChatRoomActivity wraps a room for MessageActivity, and
 * startActivityMessage launches it on top of a fresh HomePageTabActivity task, so Back from the
 * chat returns to the home screen.
 */
package com.peldavik.qismo.chat.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.lordera.agent.service.ChatNotification;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

public class ChatMultichannelNotification extends ChatNotification {
    public static Intent generateIntent(Context context, PeldavikComment comment, boolean isFromUi) {
        return new Intent(context, ChatMultichannelNotification.class)
                .putExtra("data", comment)
                .putExtra(NOTIF_STATUS, isFromUi);
    }

    @Override
    public Intent getChatRoomActivity(Context context, PeldavikChatRoom room) {
        if (room != null) {
            return new Intent(context, MessageActivity.class).putExtra("chatRoom", room);
        }
        // A null room yields no intent rather than a MessageActivity without its chatRoom extra.
        return null;
    }

    @Override
    public void startChatRoomActivity(Context context, Intent intent) {
        startActivityMessage(context, intent);
    }

    public static void startActivityMessage(Context context, Intent intent) {
        // NEW_TASK with CLEAR_TASK on the home intent discards whatever task was running, so the
        // stack is always home screen first and chat second.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                .addParentStack(HomePageTabActivity.class)
                .addNextIntent(new Intent(context, HomePageTabActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // A null intent, such as getChatRoomActivity returns for a null room, opens only the home
        // screen.
        if (intent != null) stackBuilder.addNextIntent(intent);
        stackBuilder.startActivities();
    }
}
