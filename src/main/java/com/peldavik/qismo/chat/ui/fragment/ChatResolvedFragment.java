/*
 * Provides the resolved-rooms tab to ChatRoomListFragment. It hands over the recycler view, swipe
 * refresh layout and empty view from its own layout, a FilterRoomAdapter for search, and room
 * opening in MessageActivity by object or by id. It reports TYPE_RESOLVED as its room type,
 * returns null for the list adapter and the room, returns false for the resolve and remove checks,
 * and leaves initCoreEngine empty.
 */
package com.peldavik.qismo.chat.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.ui.adapter.ChatFilterRoomAdapter;
import com.lordera.agent.ui.adapter.ChatListAllAdapter;
import com.lordera.agent.ui.common.OnRefreshListListener;
import com.lordera.agent.ui.fragment.ChatRoomListFragment;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.MessageActivity;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.FilterRoomAdapter;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public class ChatResolvedFragment extends ChatRoomListFragment {
    private View emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static ChatResolvedFragment newInstance(OnRefreshListListener onRefreshListListener) {
        ChatResolvedFragment fragment = new ChatResolvedFragment();
        fragment.setRefreshListListener(onRefreshListListener);
        // Arguments carry this class name under "data", matching the other chat tabs.
        Bundle args = new Bundle();
        args.putString("data", ChatResolvedFragment.class.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ChatFilterRoomAdapter getSearchAdapter() {
        return new FilterRoomAdapter(context);
    }

    @Override
    public void findView(View rootView) {

        // The ids are prefixed with resolved_, so they are looked up in the fragment_chat_resolved
        // layout that getLayout returns.
        emptyView = rootView.findViewById(R.id.resolved_empty);
        swipeRefreshLayout = rootView.findViewById(R.id.resolved_sr);
        recyclerView = rootView.findViewById(R.id.resolved_rv);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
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
    protected void initCoreEngine() {

    }

    @Override
    public void intentActivity(PeldavikChatRoom room) {
        // Both overloads delegate to MessageActivity.generateIntent, with either the room object
        // or only its id.
        MessageActivity.generateIntent(context, room);
    }

    @Override
    protected void intentActivity(long roomId) {
        MessageActivity.generateIntent(context, roomId);
    }

    @Override
    public boolean isResolve() {
        // These are fixed values, unlike ChatAllFragment, which reads them from MessageActivity's
        // static fields.
        return false;
    }

    @Override
    public boolean isRemove() {
        return false;
    }

    @Override
    public PeldavikChatRoom chatRoom() {
        return null;
    }

    @Override
    public ChatListAllAdapter getAdapter(String filterName) {
        // No list adapter is created here for any filter name.
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_chat_resolved;
    }

    @Override
    public int getRoomType() {
        return ChatFilterHandler.TYPE_RESOLVED;
    }
}
