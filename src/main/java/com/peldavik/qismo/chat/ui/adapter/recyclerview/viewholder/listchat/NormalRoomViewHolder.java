package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat;

import android.view.View;

import com.lordera.agent.ui.adapter.ComponentListChatAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.peldavik.qismo.chat.util.listutil.ListDataUtil;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

public final class NormalRoomViewHolder extends BaseRoomVH<PeldavikChatRoom> implements ComponentListChatAdapter.NewCommentListener {
    public NormalRoomViewHolder(View v, OnItemClickListener<PeldavikChatRoom> listener) {
        super(v, listener);
        registerCommentListener(this);
    }

    @Override
    public void bind(PeldavikChatRoom itemData) {
        super.bind(itemData);

        onNewMessage(itemData.getUnreadCount() > 0);
        onBot(itemData.getOptions().optBoolean("is_handled_by_bot", true));

        onLastMessage(
                itemData.getLastComment().getType() != PeldavikComment.Type.SYSTEM_EVENT && !itemData.getLastComment().getSender().equalsIgnoreCase(itemData.getName()),
                itemData.getName(),
                ListDataUtil.setLastMessage(itemData.getLastComment()),
                itemData.getOptions().optString("time_stamp_set")
        );
        onRoomStatus(itemData.getOptions().optBoolean("is_waiting"));
        onRoomResolved(itemData.getOptions().optBoolean("is_resolved"));
        onWaRoomStatus(itemData.getOptions().optString("channel").equals("wa"), itemData.getOptions().optInt("wa_room_time"));
        onBadge(ListDataUtil.getRoomBadge(itemData.getOptions().optString("room_badge")), itemData.getOptions().optString("channel"));
        onAvatar(itemData.getAvatarUrl());
    }

    @Override
    public void onNewComment(PeldavikComment peldavikComment) {
        if (peldavikComment.getRoomId() == dataItem.getId()) {
            dataItem.setLastComment(peldavikComment);
            if (peldavikComment.isMyComment()) {
                setUnread(0);
            } else {
                setUnread(dataItem.getUnreadCount() + 1);
            }
        }
    }

    void setUnread(int unread) {
        dataItem.setUnreadCount(unread);
        PeldavikAndroidUtil.runOnBackgroundThread(() -> PeldavikCore.getDataStore().addOrUpdate(dataItem));
        updateDataList();
    }
}
