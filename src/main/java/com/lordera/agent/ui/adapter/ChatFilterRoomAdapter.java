/*
 * Shows a filtered list of customer rooms in a RecyclerView, ordered by last-comment timestamp
 * with the newest first. Rooms arrive through the two setData methods. These check each room
 * against the filter from setTypeRoom and then add it, update it in place or drop it, and tell the
 * scrolling listener whether anything new was added. Room objects live in the base class's data,
 * while listType holds one view type per row; the two stay in step except for an optional trailing
 * loading row that exists only in listType. The filter applies only to rooms passed in after it is
 * set, and setScrollingItemListener must be called before any non-empty setData call.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.handler.NotificationHandler;
import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.RvScrollingItemListener;
import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChatFilterRoomAdapter extends SortedRecyclerViewAdapter<CustomerRoom, BaseChatRoomVH<CustomerRoom>> {
    private final Context context;
    /**
     * Row view types in row order, and getItemCount uses its size, so it holds one CHAT_MESSAGE
     * per room in getData() plus, while paging, one trailing CHAT_LOADING with no room behind it.
     */
    private final List<Integer> listType = new ArrayList<>();
    /**
     * Passed to every bound holder through onHandleByBot; checkBot changes it and redraws all
     * rows.
     */
    private boolean isBotActive = false;
    private RvScrollingItemListener scrollingItemListener;
    private OnItemClickListener<CustomerRoom> onItemClickListener;
    /**
     * Compared against ChatFilterHandler's TYPE_* constants in isLoadData; starts at 0.
     */
    private int typeRoom = 0;

    public ChatFilterRoomAdapter(Context context) {
        this.context = context;

    }

    public void setScrollingItemListener(RvScrollingItemListener scrollingItemListener) {
        this.scrollingItemListener = scrollingItemListener;
    }

    public void setOnItemClickListener(OnItemClickListener<CustomerRoom> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Positions past the last room, such as the trailing loading row, get -1 as their id.
     */
    @Override
    public long getItemId(int position) {
        if (position >= getData().size()) {
            return -1;
        }
        return getData().get(position).getId();
    }

    public void setTypeRoom(final int type) {
        typeRoom = type;

    }

    /**
     * Returns false and changes nothing for an empty list; otherwise merges each room in turn.
     * E.g. with TYPE_UNSERVED, a waiting room not yet shown is added, a shown one still waiting is
     * updated, and a shown one no longer waiting is removed.
     */
    public boolean setData(List<CustomerRoom> data) {
        int dataSize = data.size();
        if (dataSize == 0) {
            return false;
        }

        // The loading row is dropped first, so the CHAT_MESSAGE entries appended below do not end
        // up after a loading entry.
        removeLoading();
        boolean scrollToTop = false;
        for (int i = 0; i < dataSize; i++) {
            CustomerRoom customerRoom = data.get(i);
            boolean isHas = isLoadData(customerRoom);
            int position = findPositionData(customerRoom);

            if (position == -1 && isHas) {
                // Appending is enough even though the sorted data may put the room at any index,
                // because at this point every entry in listType is CHAT_MESSAGE.
                listType.add(BaseChatRoomVH.CHAT_MESSAGE);

                getData().add(customerRoom);

                scrollToTop = true;
            } else if (position > -1 && isHas) {
                getData().updateItemAt(position, customerRoom);

                notifyItemChanged(position, customerRoom);
            } else if (!isHas) {
                // A room that fails the filter is removed if it is shown; removeItem ignores the
                // -1 of a room that was never listed.
                removeItem(position);
            }
        }

        // True only if this call added at least one new room.
        scrollingItemListener.scrollingItem(scrollToTop);

        return true;
    }

    /**
     * Single-room variant: does nothing while the list is empty or the room is null, and a room
     * whose last comment text is a leave-room message counts as failing the filter. With
     * isFromNotification true, an unknown room is not added; only updates and removals apply.
     */
    public void setData(CustomerRoom customerRoom, boolean isFromNotification) {
        int position;

        if (getData().size() == 0) return;

        if (customerRoom == null) return;

        boolean isHas = isLoadData(customerRoom);

        boolean isLeaveRoom = NotificationHandler.isLeaveRoom(customerRoom.getLastCommentText());

        boolean isLoadRoom = isHas && !isLeaveRoom;

        boolean scrollToTop = false;
        position = findPositionData(customerRoom);

        if (!isFromNotification && position == -1 && isLoadRoom) {
            // Inserting at the room count keeps the new type ahead of a trailing loading entry,
            // e.g. types [M, M, L] become [M, M, M, L].
            listType.add(getData().size(), BaseChatRoomVH.CHAT_MESSAGE);

            getData().add(customerRoom);

            scrollToTop = true;
        } else if (position > -1 && isLoadRoom) {
            getData().updateItemAt(position, customerRoom);

            notifyItemChanged(position, customerRoom);
        } else if (!(isLoadRoom)) {
            removeItem(position);
        }

        scrollingItemListener.scrollingItem(scrollToTop);
    }

    /**
     * Negative positions mean the room is not shown and are ignored; because all room entries are
     * CHAT_MESSAGE, removing the type at the room's index keeps the counts matched.
     */
    private void removeItem(int position) {
        if (position < 0) return;

        if (getData().size() > 0) {
            listType.remove(position);

            getData().removeItemAt(position);
        }
    }

    /**
     * TYPE_SERVED and TYPE_ALL accept any room, TYPE_RESOLVED only resolved rooms and
     * TYPE_UNSERVED only waiting ones; any other filter value rejects every room.
     */
    private boolean isLoadData(CustomerRoom customerRoom) {
        if (typeRoom == ChatFilterHandler.TYPE_RESOLVED && customerRoom.isResolved()) {
            return true;
        }

        if (typeRoom == ChatFilterHandler.TYPE_UNSERVED && customerRoom.isIsWaiting()) {
            return true;
        }

        if (typeRoom == ChatFilterHandler.TYPE_SERVED) {
            return true;
        }

        return typeRoom == ChatFilterHandler.TYPE_ALL;
    }

    /**
     * Linear search from the last row back using CustomerRoom.equals; returns -1 when the list is
     * empty or the room has no name.
     */
    private int findPositionData(CustomerRoom customerRoom) {
        if (getData() != null && getData().size() != 0 && customerRoom.getName() != null) {
            int position = getData().size() - 1;
            if (position == -1) {
                return position;
            }

            for (int i = position; i >= 0; i--) {
                if (getData().get(i).equals(customerRoom)) {
                    return i;
                }
            }
        }
        return -1;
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

    public abstract BaseChatRoomVH<CustomerRoom> setItemMessageLayout(View itemView, OnItemClickListener<CustomerRoom> onItemClickListener);

    public abstract int setItemLoadingLayout();

    public abstract BaseChatRoomVH<CustomerRoom> setLoadingViewHolder(View itemView);

    /**
     * Copies the rooms in their current sorted order into a new list, so adding or removing on it
     * does not change the adapter.
     */
    public List<CustomerRoom> getAllData() {
        List<CustomerRoom> list = new ArrayList<>();

        for (int i = 0; i < getData().size(); i++) {
            list.add(getData().get(i));
        }

        return list;
    }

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
        // Rebinds the moved row as well as animating the move.
        notifyItemChanged(toPosition);
    }

    @Override
    protected Class<CustomerRoom> getItemClass() {
        return CustomerRoom.class;
    }

    /**
     * Rooms with a timestamp sort before those without, and those without are equal to each other.
     * E.g. timestamps 10 and 20 give 20 before 10.
     */
    @Override
    protected int compare(CustomerRoom o1, CustomerRoom o2) {
        if (o1.getLastCommentTimestamp() != null && o2.getLastCommentTimestamp() != null) {
            return o2.getLastCommentTimestamp().compareTo(o1.getLastCommentTimestamp());
        } else if (o1.getLastCommentTimestamp() != null && o2.getLastCommentTimestamp() == null) {
            return -1;
        } else if (o1.getLastCommentTimestamp() == null && o2.getLastCommentTimestamp() != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public BaseChatRoomVH<CustomerRoom> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than CHAT_MESSAGE, including CHAT_LOADING, gets the loading layout.
        switch (viewType) {
            case BaseChatRoomVH.CHAT_MESSAGE:
                View messageView = LayoutInflater.from(context).inflate(setItemMessageLayout(), parent, false);
                return setItemMessageLayout(messageView, onItemClickListener);
            default:
                View loadingView = LayoutInflater.from(context).inflate(setItemLoadingLayout(), parent, false);
                return setLoadingViewHolder(loadingView);
        }
    }

    @Override
    public void onBindViewHolder(BaseChatRoomVH<CustomerRoom> holder, int position) {
        // Skips binding when the holder's current adapter position differs from the one requested.
        if (holder.getAbsoluteAdapterPosition() != position) return;

        // The loading row lies past the rooms and is left unbound.
        if (getData().size() - 1 < position) return;

        holder.bind(getData().get(position));

        holder.onHandleByBot(isBotActive);
    }


    @Override
    public int getItemViewType(int position) {
        // Negative positions such as RecyclerView.NO_POSITION map to type -1.
        if (position > -1) {
            return listType.get(position);
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return listType.size();
    }

    /**
     * Clears types and rooms together so they stay in step; does nothing when there are no rows.
     */
    public void clearList() {
        if (listType.size() > 0) {
            listType.clear();

            getData().clear();

            notifyDataSetChanged();
        }
    }

    public boolean getBot() {
        return isBotActive;
    }

    public void checkBot(boolean set) {
        isBotActive = set;

        notifyDataSetChanged();
    }

    /**
     * True within the last four rows; e.g. with 10 rows, positions 6 to 9 qualify and 5 does not.
     */
    public boolean isReadyToLoadMore(int position) {
        int itemCount = getItemCount();
        int itemNeedToReachLast = 4;
        return position < itemCount && position >= itemCount - itemNeedToReachLast;
    }

}
