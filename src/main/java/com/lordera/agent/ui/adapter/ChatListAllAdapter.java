/*
 * Lists chat rooms from the Peldavik SDK in a RecyclerView and keeps a realtime subscription open
 * for each room it adds or updates. Rooms arrive through the two setData methods. These skip
 * notification-type rooms, add unknown rooms and update known ones, and for agents they drop rooms
 * whose last system event says this user was removed, the room was resolved or blocked, or this
 * user handed it over. Comments received over EventBus reach the view holders through one shared
 * NewCommentHolder, and holders pass rooms back through updateChatRoom. onAttach and onDetach
 * bracket the EventBus registration, and listType holds row types with an optional trailing
 * loading row.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordera.agent.handler.NotificationHandler;
import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.RvScrollingItemListener;
import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.data.remote.PeldavikPusherApi;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class ChatListAllAdapter extends SortedRecyclerViewAdapter<PeldavikChatRoom, BaseChatRoomVH<PeldavikChatRoom>> implements ComponentListChatAdapter.RvUpdateData {

    /**
     * Matched inside system-event texts in checkMessageRemoved.
     */
    private final String userName;
    private final Context context;
    /**
     * Shared by all message holders created in onCreateViewHolder; onNewComment delivers each
     * incoming comment to every listener in it.
     */
    private final ComponentListChatAdapter.NewCommentHolder newCommentHolder;
    /**
     * One view type per row: room rows are CHAT_MESSAGE, and a paging CHAT_LOADING may trail them
     * without a room in getData().
     */
    private final List<Integer> listType = new ArrayList<>();
    private OnItemClickListener<PeldavikChatRoom> onItemClickListener;
    private RvScrollingItemListener scrollingItemListener;
    private boolean isBotActive = false;

    public ChatListAllAdapter(Context context, String userName) {
        this.context = context;
        this.userName = userName;

        newCommentHolder = new ComponentListChatAdapter.NewCommentHolder();
    }

    public void setScrollingItemListener(RvScrollingItemListener scrollingItemListener) {
        this.scrollingItemListener = scrollingItemListener;
    }

    /**
     * Lets onNewComment receive comments; the guard keeps repeated calls from registering twice.
     * Pair with onDetach.
     */
    public void onAttach() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public boolean getBot() {
        return isBotActive;
    }

    public void checkBot(boolean set) {
        isBotActive = set;

        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener<PeldavikChatRoom> itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    @Override
    public long getItemId(int position) {
        if (position >= getData().size()) {
            return -1;
        }
        return getData().get(position).getId();
    }

    /**
     * Drops the loading row, then returns false for an empty list; otherwise merges each room and
     * tells the scrolling listener whether any was added, so setScrollingItemListener must be
     * called first.
     */
    public boolean setData(List<PeldavikChatRoom> data) {
        removeLoading();

        int dataSize = data.size();
        if (dataSize == 0) {
            return false;
        }

        boolean scrollToTop = false;
        for (int i = 0; i < dataSize; i++) {
            PeldavikChatRoom room = data.get(i);

            int position = findPosition(room);

            // Notification-type rooms are never listed.
            if (NotificationHandler.isChatRoomTypeNotification(room)) continue;

            boolean isRemoved = checkMessageRemoved(room.getLastComment());

            // An unknown room is added when its last comment is not a removal event, or regardless
            // of the comment when SessionManager.isLoginNot(AGENT) holds; new rooms are subscribed
            // for realtime updates.
            if (position == -1 && (!isRemoved || SessionManager.isLoginNot(SessionManager.AGENT))) {
                listenRoom(room);

                // The appended type is right wherever the sorted data puts the room, since the
                // loading row was removed above and every remaining type is CHAT_MESSAGE.
                listType.add(BaseChatRoomVH.CHAT_MESSAGE);

                getData().add(room);

                scrollToTop = true;
            } else if (isRemoved && SessionManager.isAgent()) {
                unlistenRoom(room);

                removeData(room);
            } else {
                // Any other room is replaced at its position and subscribed again.
                updateRoom(room, position);
            }
        }

        scrollingItemListener.scrollingItem(scrollToTop);

        return true;
    }

    /**
     * Single-room variant: ignores null rooms, notification-type rooms and rooms whose last
     * comment is a leave-room event, then applies the same add, remove or update rule as the list
     * version.
     */
    public void setData(PeldavikChatRoom room) {
        int position;
        boolean scrollToTop;

        if (room== null) return;

        if (NotificationHandler.isChatRoomTypeNotification(room)) return;

        if (NotificationHandler.isLeaveRoom(room.getLastComment())) return;

        scrollToTop = false;
        position = findPosition(room);
        boolean isRemoved = checkMessageRemoved(room.getLastComment());
        if (position == -1 && (!isRemoved || SessionManager.isLoginNot(SessionManager.AGENT))) {
            // Inserting at the room count puts the type before a trailing loading entry, e.g. [M,
            // L] becomes [M, M, L].
            listType.add(getData().size(), BaseChatRoomVH.CHAT_MESSAGE);

            getData().add(room);

            scrollToTop = true;

            listenRoom(room);
        } else if (isRemoved && SessionManager.isAgent()) {
            unlistenRoom(room);

            removeData(room);
        } else {
            updateRoom(room, position);
        }

        scrollingItemListener.scrollingItem(scrollToTop);
    }

    /**
     * Replaces the stored room, subscribes it again and notifies its row with the room as payload.
     */
    private void updateRoom(PeldavikChatRoom room, int position) {
        getData().updateItemAt(position, room);

        listenRoom(room);

        notifyItemChanged(position, room);
    }

    /**
     * Null comments and any type other than SYSTEM_EVENT count as not removed. For an agent the
     * text must mention "removed" plus this user's name, "resolved", the admin block message, or
     * this user handing over; e.g. with userName "u1", "x removed u1" matches. For anyone else,
     * any text containing "removed" counts.
     */
    private boolean checkMessageRemoved(PeldavikComment lastComment) {
        if (lastComment == null) return false;

        if (!lastComment.getType().equals(PeldavikComment.Type.SYSTEM_EVENT)) return false;

        if (SessionManager.isAgent()) {

            return lastComment.getMessage().contains("removed " + userName) ||
                    lastComment.getMessage().contains("resolved") ||
                    lastComment.getMessage().equals("Admin blocked this contact") ||
                    lastComment.getMessage().contains(userName + " handed over this conversation to ");
        }
        return lastComment.getMessage().contains("removed");
    }

    /**
     * Removes the type and the room at the same index so the two stay in step; rooms not found are
     * ignored.
     */
    public void removeData(PeldavikChatRoom room) {
        int position = findPosition(room);
        if (position != -1) {
            listType.remove(position);

            getData().removeItemAt(position);
        }
    }

    private int compare(long left, long right) {
        return left > right ? 1 : -1;
    }

    /**
     * Removes a CHAT_LOADING only when it is the last entry, and notifies that removal.
     */
    public void removeLoading() {

        int size = listType.size();
        if (size > 0) {
            int lastItemPosition = size - 1;
            if (listType.get(lastItemPosition) == BaseChatRoomVH.CHAT_LOADING) {
                listType.remove(lastItemPosition);
                onRemoved(lastItemPosition, 1);
            }
        }
    }

    /**
     * Adds the loading row only directly after a room row, so never twice and never to an empty
     * list; no notification is sent here.
     */
    public void setLoading() {
        int size = listType.size();
        if (size > 0 && listType.get(size - 1) == BaseChatRoomVH.CHAT_MESSAGE) {
            listType.add(BaseChatRoomVH.CHAT_LOADING);
        }
    }

    public abstract int setItemMessageLayout();

    public abstract BaseChatRoomVH<PeldavikChatRoom> setMessageViewHolder(View itemView, OnItemClickListener<PeldavikChatRoom> onItemClickListener);

    public abstract int setItemLoadingLayout();

    public abstract BaseChatRoomVH<PeldavikChatRoom> setLoadingViewHolder(View itemView);

    @Override
    protected void onInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    @Override
    protected void onRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
        // Rebinds from the removed position onward so the rows below redraw at their new
        // positions.
        notifyItemRangeChanged(position, getData().size());
    }

    @Override
    protected void onChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    @Override
    protected void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        notifyItemChanged(toPosition);
    }

    @Override
    public BaseChatRoomVH<PeldavikChatRoom> onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case BaseChatRoomVH.CHAT_MESSAGE:
                View messageView = LayoutInflater.from(context).inflate(setItemMessageLayout(), parent, false);
                // Each message holder gets the shared comment holder and this adapter as its
                // RvUpdateData, which links it to onNewComment and updateChatRoom.
                return setMessageViewHolder(messageView, onItemClickListener)
                        .setNewCommentHolder(newCommentHolder)
                        .setRvUpdateData(this);

            default:
                View loadingView = LayoutInflater.from(context).inflate(setItemLoadingLayout(), parent, false);
                return setLoadingViewHolder(loadingView);

        }
    }

    @Override
    public void onBindViewHolder(BaseChatRoomVH<PeldavikChatRoom> holder, int position) {
        if (holder.getAbsoluteAdapterPosition() != position) return;

        // The loading row lies past the rooms and is left unbound.
        if (getData().size() - 1 < position) return;

        holder.onHandleByBot(isBotActive);

        holder.bind(getData().get(position));
    }

    @Override
    public int getItemViewType(int position) {
        if (position > -1) {
            return listType.get(position);
        }
        return -1;
    }

    @Override
    protected Class<PeldavikChatRoom> getItemClass() {
        return PeldavikChatRoom.class;
    }

    /**
     * Rooms with a last comment are ordered by its time, with o2 passed first to reverse the
     * argument order; rooms without one come after them and are ordered among themselves by name.
     */
    @Override
    protected int compare(PeldavikChatRoom o1, PeldavikChatRoom o2) {
        if (o1.getLastComment() != null && o2.getLastComment() != null) {
            return PeldavikAndroidUtil.compare(o2.getLastComment().getTime().getTime(), o1.getLastComment().getTime().getTime());
        } else if (o1.getLastComment() != null && o2.getLastComment() == null) {
            return -1;
        } else if (o1.getLastComment() == null && o2.getLastComment() != null) {
            return 1;
        }
        return o1.getName().compareTo(o2.getName());
    }

    @Override
    public int getItemCount() {
        return listType.size();
    }

    /**
     * Clears types and rooms together; room subscriptions are left open.
     */
    public void clearList() {
        if (listType.size() > 0) {
            listType.clear();

            getData().clear();

            notifyDataSetChanged();
        }
    }

    /**
     * Opens the SDK's realtime channel for this room.
     */
    private void listenRoom(PeldavikChatRoom room) {
        PeldavikPusherApi.getInstance().subscribeChatRoom(room);
    }

    private void unlistenRoom(PeldavikChatRoom room) {
        PeldavikPusherApi.getInstance().unsubsribeChatRoom(room);
    }

    /**
     * Delivered by EventBus while registered through onAttach. Leave-room comments are dropped,
     * and every other comment goes to each listener registered in the shared holder.
     */
    @Subscribe
    public void onNewComment(PeldavikCommentReceivedEvent commentReceivedEvent) {
        PeldavikComment peldavikComment = commentReceivedEvent.getPeldavikComment();

        if(NotificationHandler.isLeaveRoom(peldavikComment)) {
            return;
        }

        for (ComponentListChatAdapter.NewCommentListener newCommentListener : newCommentHolder.getNewCommentListeners()) {
            newCommentListener.onNewComment(peldavikComment);
        }
    }

    /**
     * Also unsubscribes each room still listed; the rooms themselves stay, and onAttach does not
     * subscribe them again.
     */
    public void onDetach() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        for (int i = 0; i < getData().size(); i++) {
            unlistenRoom(getData().get(i));
        }
    }

    /**
     * Callback from message holders; a non-null room is merged through setData(PeldavikChatRoom),
     * with all its skip rules.
     */
    @Override
    public void updateChatRoom(PeldavikChatRoom room) {
        if (room != null) {
            setData(room);

            return;
        }

        PeldavikApi.getInstance().getChatRoomInfo(room.getLastComment().getRoomId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setData, Throwable::printStackTrace);

    }

    /**
     * Returns the stored room's unread count, or 1 when the room is not in the list.
     */
    public int getChatroomUnread(PeldavikChatRoom room) {
        int position = findPosition(room);
        if (position == -1) {
            return 1;
        } else if (position > -1) {
            return getData().get(position).getUnreadCount();
        }
        return 0;
    }

    /**
     * True within the last four rows; e.g. with 8 rows, positions 4 to 7 qualify.
     */
    public boolean isReadyToLoadMore(int position) {
        int itemCount = getItemCount();
        int itemNeedToReachLast = 4;
        return position < itemCount && position >= itemCount - itemNeedToReachLast;
    }

}
