/*
 * Turns an incoming chat comment into a system notification that stacks messages per room.
 * showNotification drops comments that should stay silent, updates the local room record, and
 * looks for a notification already shown with the room's id so its message history can be carried
 * forward. On Oreo and later it also registers a channel, then hands off to notificationBuilder.
 * notificationBuilder skips the room the cached last chat activity points at; otherwise it builds
 * a MessagingStyle notification whose tap target comes from setupAction, raises the launcher badge
 * count and posts it with the notification id as tag and the room id as integer id.
 */
package com.peldavik.qismo.chat.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.handler.NotificationHandler;
import com.lordera.agent.service.ChatNotification;
import com.lordera.agent.util.content.image.ImageUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.service.ChatMultichannelNotification;
import com.peldavik.qismo.chat.ui.activity.NotificationTrampolineActivity;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.BuildVersionUtil;
import com.peldavik.sdk.chat.core.util.PeldavikNumberUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class PushNotificationUtil {

    private PushNotificationUtil() {
    }

    /**
     * Returns early with nothing shown for the user's own comment, a payload NotificationHandler
     * treats as a notification type, a room for which notVerifiedEligible or
     * validateToHideByChannel returns true, and a leave-room comment.
     */
    public static void showNotification(Context context, PeldavikComment peldavikComment) {
        if (peldavikComment.isMyComment()) return;
        if (NotificationHandler.isNotificationType(peldavikComment.getExtraPayload())) return;
        if (NotificationHandler.notVerifiedEligible(peldavikComment.getRoomId())) return;
        if (NotificationHandler.validateToHideByChannel(peldavikComment.getRoomId()))return;
        if (NotificationHandler.isLeaveRoom(peldavikComment)) return;
        // A handed-over message deletes the local room entry instead of touching its unread count;
        // both branches run before the id check below, so they take effect even when no
        // notification is posted.
        if (ChatNotification.isHandedOverMessage(peldavikComment)) {
            PeldavikCore.getDataStore().deleteChatRoom(peldavikComment.getRoomId());
        } else {
            updateUnread(peldavikComment.getRoomId());
        }
        String notificationId = ChatNotification.getNotificationId(peldavikComment);
        // Without an id there is neither a channel nor a tag to post under, so nothing is shown.
        if (notificationId == null) return;
        StatusBarNotification find = null;
        // getActiveNotifications needs API 24; below it find stays null and the conversation
        // starts fresh each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                // Compares only the integer id, which is the same room-derived id used when
                // posting, so a room's earlier notification will match; if several match, the last
                // one is kept.
                if (sbn.getId() == PeldavikNumberUtil.convertToInt(peldavikComment.getRoomId())) {
                    find = sbn;
                }
            }

            if (BuildVersionUtil.isOreoOrHigher()) {
                // One channel per notification id, at high importance; calling
                // createNotificationChannel again with an existing id is allowed and keeps the
                // user's changes to that channel.
                NotificationChannel notificationChannel = new NotificationChannel(notificationId, "Chat", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // On Oreo and later the channel's sound, lights and lockscreen visibility apply;
                // the matching builder settings in notificationBuilder only take effect on older
                // versions.
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
        // Passing the found notification lets messageStyle extend its history instead of starting
        // a new conversation.
        notificationBuilder(context, peldavikComment, notificationId, find != null ? find.getNotification() : null);
    }

    /**
     * Raises a room's unread count to exactly 1 only when it is 0, e.g. 0 becomes 1 and is saved
     * while 3 stays 3 and nothing is written; an unknown room id is ignored.
     */
    private static void updateUnread(long id) {
        PeldavikChatRoom room = PeldavikCore.getDataStore().getChatRoom(id);
        if (room == null) return;
        if (room.getUnreadCount() == 0) {
            room.setUnreadCount(1);
            PeldavikCore.getDataStore().addOrUpdate(room);
        }
    }

    /**
     * Broadcasts for rooms named "System" or "System Event" and for any device below Android 12;
     * other rooms on Android 12 and later open NotificationTrampolineActivity directly. The room
     * id is the request code, so each room keeps its own PendingIntent.
     */
    public static PendingIntent setupAction(Context context, PeldavikComment peldavikComment) {
        boolean isSystem = false;
        String roomName = peldavikComment.getRoomName();
        if (roomName != null && !roomName.isEmpty() && (roomName.equals("System") || roomName.equals("System Event"))) {
            isSystem = true;
        }
        if (isSystem || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, PeldavikNumberUtil.convertToInt(peldavikComment.getRoomId()),
                    ChatMultichannelNotification.generateIntent(context, peldavikComment, isSystem), getContentFlags());
        } else {
            return PendingIntent.getActivity(context,
                    PeldavikNumberUtil.convertToInt(peldavikComment.getRoomId()),
                    NotificationTrampolineActivity.generateIntent(context, peldavikComment), getContentFlags());
        }
    }

    /**
     * From API 31 every PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there;
     * FLAG_UPDATE_CURRENT makes a repeat for the same room replace the stored intent's extras.
     */
    private static int getContentFlags() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
    }

    /**
     * With an earlier notification, its MessagingStyle is pulled back out so past lines stay
     * visible and the new message is appended; otherwise a new group conversation is started whose
     * user and title are the room.
     */
    private static NotificationCompat.MessagingStyle messageStyle(PeldavikComment peldavikComment, Notification notification, Context context) {
        NotificationCompat.MessagingStyle messagingStyle;
        if (notification != null) {
            //create from notification history
            messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        } else {
            //notification is new
            String title = createUserNamePerson(peldavikComment);
            Person roomPerson = new Person.Builder().setName(title).setKey(String.valueOf(peldavikComment.getRoomId())).build();
            messagingStyle = new NotificationCompat.MessagingStyle(roomPerson).setGroupConversation(true).setConversationTitle(title);
        }

        Person sender = new Person.Builder().setName(peldavikComment.getSender())
                .setIcon(getAvatar(peldavikComment, context)).setKey(peldavikComment.getSenderEmail()).build();

        if (!peldavikComment.isMyComment()) {
            String message = peldavikComment.getMessage();
            // File and sticker messages show the fixed text "upload file" instead of their markup;
            // the timestamp is the comment's time in milliseconds.
            messagingStyle.addMessage(messageFromFileSend(message) ? "upload file" : message, peldavikComment.getTime().getTime(), sender);
        }
        return messagingStyle;
    }

    /**
     * Title order: the room name when not empty, else "System" for system events, else the sender
     * name.
     */
    private static String createUserNamePerson(PeldavikComment peldavikComment) {
        String roomName = peldavikComment.getRoomName();
        if (!roomName.isEmpty()) {
            return roomName;
        } else {
            switch (peldavikComment.getType()) {
                case SYSTEM_EVENT:
                    return "System";
                default:
                    return peldavikComment.getSender();
            }
        }
    }

    /**
     * True when the trimmed message contains a closing [/file] tag or, failing that, a [/sticker]
     * tag anywhere in it, e.g. "[file] a.png [/file]" gives true and "hello" false.
     */
    private static boolean messageFromFileSend(String message) {
        int lastIndex = message.trim().lastIndexOf("[/file]");
        if (lastIndex == -1) {
            lastIndex = message.trim().lastIndexOf("[/sticker]");
        }

        return lastIndex > -1;
    }

    /**
     * Downloads the sender avatar for normal comments and uses the bundled omnichannel drawable
     * for system events; if either yields no bitmap the default avatar drawable is used. Returns
     * null only when that also fails, leaving the Person without an icon.
     */
    private static IconCompat getAvatar(PeldavikComment peldavikComment, Context context) {
        Bitmap bitmap = null;

        if (peldavikComment.getType() != PeldavikComment.Type.SYSTEM_EVENT) {
            bitmap = ImageUtils.getBitmapNotifFromURL(peldavikComment.getSenderAvatar());
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_omnichannel);
            bitmap = ImageUtils.getBitmapFromVectorDrawable(drawable);
        }
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_default_avatar);
            bitmap = ImageUtils.getBitmapFromVectorDrawable(drawable);
        }
        IconCompat icon = null;
        if (bitmap != null) {
            icon = IconCompat.createWithBitmap(bitmap);
        }
        return icon;
    }

    /**
     * Keeps a running badge total in shared preferences, one more per posted notification, e.g. a
     * stored 4 becomes 5. The launcher count is cleared and reapplied; when applyCount reports
     * failure, the total is attached to the notification itself instead.
     */
    private static void createBadgeNotification(Context context, Notification mNotification) {
        SharedPreferencesAuthority preferencesAuthority = new SharedPreferencesAuthority(context);
        int counterFirst = preferencesAuthority.getBadgeTotal();
        counterFirst++;
        preferencesAuthority.setBadgeTotal(counterFirst);
        ShortcutBadger.removeCount(context);
        if (!ShortcutBadger.applyCount(context, counterFirst)) {
            ShortcutBadger.applyNotification(context, mNotification, counterFirst);
        }
    }

    private static void notificationBuilder(Context context, PeldavikComment peldavikComment, String notificationId, Notification notification) {
        // The cached last chat activity is a pair of a flag and a room id; the notification is
        // skipped only when the flag is true and that id equals this comment's room.
        if (!PeldavikCacheManager.getInstance().getLastChatActivity().first || PeldavikCacheManager.getInstance().getLastChatActivity().second != peldavikComment.getRoomId()) {
            NotificationCompat.Builder mBuilderData = new NotificationCompat.Builder(context, notificationId)
                    .setContentTitle(peldavikComment.getRoomName())
                    .setContentIntent(setupAction(context, peldavikComment))
                    .setContentText(peldavikComment.getMessage())
                    .setSmallIcon(R.drawable.ic_notif)
                    .setStyle(messageStyle(peldavikComment, notification, context))
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setGroup("CHAT_NOTIF_" + peldavikComment.getRoomId())
                    .setChannelId(notificationId)
                    .setAutoCancel(true)
                    .setLights(Color.GREEN, 200, 200)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (mBuilderData != null) {
                Notification builtNotification = mBuilderData.build();
                createBadgeNotification(context, builtNotification);
                // The same tag and id for a room replace its previous notification, which is why
                // messageStyle copies that notification's history first.
                NotificationManagerCompat.from(context)
                        .notify(notificationId, PeldavikNumberUtil.convertToInt(peldavikComment.getRoomId()), builtNotification);
            }
        }
    }
}
