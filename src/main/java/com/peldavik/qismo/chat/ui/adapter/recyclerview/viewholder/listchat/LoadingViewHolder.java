package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat;

import android.view.View;

import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;

public class LoadingViewHolder<T> extends BaseChatRoomVH<T> {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(T itemData) {
    }

    @Override
    public void onHandleByBot(boolean isHandledByBot) {
    }
}
