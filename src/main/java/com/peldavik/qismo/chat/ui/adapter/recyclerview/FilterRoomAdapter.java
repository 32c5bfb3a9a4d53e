/*
 * Supplies ChatFilterRoomAdapter with this module's loading and chat-message layouts and the view
 * holders that wrap them, for rows that bind CustomerRoom.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.View;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.ui.adapter.ChatFilterRoomAdapter;
import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat.FilterRoomViewHolder;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat.LoadingViewHolder;

public class FilterRoomAdapter extends ChatFilterRoomAdapter {

    public FilterRoomAdapter(Context context) {
        super(context);
    }

    /**
     * The diamond infers CustomerRoom from the return type, so the same LoadingViewHolder class
     * also serves ListAllAdapter with PeldavikChatRoom.
     */
    @Override
    public BaseChatRoomVH<CustomerRoom> setLoadingViewHolder(View view) {
        return new LoadingViewHolder<>(view);
    }

    /**
     * The listener goes straight to FilterRoomViewHolder, so item clicks reach whatever listener
     * the base class supplies.
     */
    @Override
    public BaseChatRoomVH<CustomerRoom> setItemMessageLayout(View view, OnItemClickListener<CustomerRoom> onItemClickListener) {
        return new FilterRoomViewHolder(view, onItemClickListener);
    }

    @Override
    public int setItemLoadingLayout() {
        return R.layout.item_list_loading;
    }

    @Override
    public int setItemMessageLayout() {
        return R.layout.item_list_chat_message;
    }
}
