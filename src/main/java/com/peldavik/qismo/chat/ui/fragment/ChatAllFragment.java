/*
 * Supplies the all-rooms tab of the chat room list to ChatRoomListFragment: the views found in its
 * layout, the list and search adapters, and how to open a room in MessageActivity. Unlike the
 * served, unserved and resolved tabs, it creates a real list adapter and reads the resolve, remove
 * and room state from static fields on MessageActivity. Its initCoreEngine logs the user out.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.ui.adapter.ChatFilterRoomAdapter;
import com.lordera.agent.ui.adapter.ChatListAllAdapter;
import com.lordera.agent.ui.common.OnRefreshListListener;
import com.lordera.agent.ui.fragment.ChatRoomListFragment;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.FilterRoomAdapter;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ListAllAdapter;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public class ChatAllFragment extends ChatRoomListFragment {

    private RecyclerView rv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;

    public static ChatAllFragment newInstance(OnRefreshListListener onRefreshListListener) {
        ChatAllFragment fragment = new ChatAllFragment();
        fragment.setRefreshListListener(onRefreshListListener);
        // The class name is stored under the "data" argument key, so each tab's arguments identify
        // the fragment class that built them.
        Bundle args = new Bundle();
        args.putString("data", ChatAllFragment.class.getName());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int getLayout() {
        return R.layout.fragment_chat_all;
    }

    @Override
    public void findView(View rootView) {
        rv = rootView.findViewById(R.id.rv_ChatList);
        swipeRefreshLayout = rootView.findViewById(R.id.all_sr);
        emptyView = rootView.findViewById(R.id.all_empty);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return rv;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public ChatListAllAdapter getAdapter(String filterName) {
        // A new ListAllAdapter is created on each call, bound to the given filter name.
        return new ListAllAdapter(context, filterName);
    }

    @Override
    protected void initCoreEngine() {
        // Clears the core user, logs out the agent repository, then tells the app to force a
        // logout, in that order.
        PeldavikCore.clearUser();
        ChatMultichannel.getInstance().getUserRepository().logout();
        Chat.getInstance().onForceLogout();
    }

    @Override
    public ChatFilterRoomAdapter getSearchAdapter() {
        return new FilterRoomAdapter(context);
    }

    @Override
    public void intentActivity(PeldavikChatRoom room) {
        MessageActivity.generateIntent(context, room);
    }

    @Override
    protected void intentActivity(long roomId) {
        MessageActivity.generateIntent(context, roomId);
    }

    /**
     * These three read static state on MessageActivity, so they reflect whatever that activity
     * last set, not anything owned by this fragment.
     */
    @Override
    public boolean isResolve() {
        return MessageActivity.isResolved;
    }

    @Override
    public boolean isRemove() {
        return MessageActivity.isRemove;
    }

    @Override
    public PeldavikChatRoom chatRoom() {
        return MessageActivity.chatRoom;
    }

    @Override
    public int getRoomType() {
        // Tells the base class that this list uses the TYPE_ALL filter.
        return ChatFilterHandler.TYPE_ALL;
    }
}
