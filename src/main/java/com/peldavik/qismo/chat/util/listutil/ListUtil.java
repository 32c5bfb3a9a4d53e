/*
 * The contract a chat list screen uses for its data helper: build a row from either room model,
 * render badge and avatar images, and stop pending work on detach.
 */
package com.peldavik.qismo.chat.util.listutil;

import android.widget.ImageView;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public interface ListUtil {
    void generateDataMessage(PeldavikChatRoom item);
    void generateDataMessage(CustomerRoom item);
    void renderRoomBadge(String roomBadges, ImageView ivRoomBadges);
    void renderAvatar(String imageUrl, ImageView ivAvatar);

    void onDetach();
}
