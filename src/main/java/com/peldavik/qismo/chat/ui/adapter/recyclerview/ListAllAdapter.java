/*
 * Maps each row kind of the all-chats list to a view holder and a layout: message rows use
 * NormalRoomViewHolder and loading rows use the shared LoadingViewHolder. The page tag given at
 * construction passes unchanged to ChatListAllAdapter.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.View;

import com.lordera.agent.ui.adapter.ChatListAllAdapter;
import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat.LoadingViewHolder;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat.NormalRoomViewHolder;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

/**
 * Supplies this module's layouts and view holders to ChatListAllAdapter. Rows bind PeldavikChatRoom
 * rather than CustomerRoom, and the two layouts match FilterRoomAdapter's.
 */
public class ListAllAdapter extends ChatListAllAdapter {

    public ListAllAdapter(Context context, String pageTag) {
        super(context, pageTag);
    }

    /**
     * Message rows get NormalRoomViewHolder, which receives the base class's click listener
     * directly; FilterRoomAdapter uses FilterRoomViewHolder at this point instead.
     */
    @Override
    public BaseChatRoomVH<PeldavikChatRoom> setMessageViewHolder(View view, OnItemClickListener<PeldavikChatRoom> onItemClickListener) {
        return new NormalRoomViewHolder(view, onItemClickListener);
    }

    /**
     * The diamond resolves LoadingViewHolder to PeldavikChatRoom from the declared return type.
     */
    @Override
    public BaseChatRoomVH<PeldavikChatRoom> setLoadingViewHolder(View view) {
        return new LoadingViewHolder<>(view);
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
