package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat;

import android.view.View;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.util.listutil.ListDataUtil;

public final class FilterRoomViewHolder extends BaseRoomVH<CustomerRoom> {
    public FilterRoomViewHolder(View v, OnItemClickListener<CustomerRoom> listener) {
        super(v, listener);
    }

    @Override
    public void bind(CustomerRoom itemData) {
        super.bind(itemData);

        if (SessionManager.isSpv()) {
            onNewMessage(itemData.getLastCommentSenderType() != null && itemData.getLastCommentSenderType().equals("customer"));
        }

        onBot(itemData.isHandledByBot());

        onLastMessage(
                isNotCustomer(itemData),
                itemData.getName() == null ? "Unidentified" : itemData.getName(),
                messageFromFileSend(itemData.getLastCommentText()) ? "upload file" : itemData.getLastCommentText(),
                itemData.getTime()
        );
        onRoomStatus(itemData.isIsWaiting());
        onRoomResolved(itemData.isResolved());
        onWaRoomStatus(itemData.getSource().equals("wa"), itemData.getWaRoomTime());
        onBadge(ListDataUtil.getRoomBadge(itemData.getRoomBadge()), itemData.getSource());
        onAvatar(itemData.getUserAvatarUrl());
    }

    private boolean isNotCustomer(CustomerRoom itemData) {
        return itemData.getLastCommentSenderType() != null &&
                itemData.getLastCommentText() != null &&
                !itemData.getLastCommentText().equals("null") &&
                !itemData.getLastCommentText().equals("") &&
                (itemData.getLastCommentSenderType().equals("agent") ||
                        itemData.getLastCommentSenderType().equals("admin"));
    }

    private boolean messageFromFileSend(String message) {
        if (message == null) {
            return false;
        } else {
            int result = message.trim().lastIndexOf("[/file]");
            if (result == -1) {
                result = message.trim().lastIndexOf("[/sticker]");
            }
            return result > -1;
        }
    }
}
