/*
 * Lists customer rooms, with a loading row at the end while more pages may be available.
 * customerRooms holds the rooms, and viewTypes holds one type per row: CONVERSATION for each room
 * plus an optional trailing LOADING. A room's index is therefore also its row, and the loading row
 * sits one past the last room. setData removes the loading row, merges rooms by id, and then
 * decides whether to add the loading row again.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationlist.ConversationListVH;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ViewHolder> {
    private final Context context;
    private final int LOADING = 1;
    private final int CONVERSATION = 2;
    private final List<CustomerRoom> customerRooms = new ArrayList<>();
    private final List<Integer> viewTypes = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Passed on every bind, so a change applies to rows as they are rebound.
     */
    private String channelName = "";
    /**
     * Given to holders only when they are created, so a later setRoomBadge call affects only
     * holders created after it.
     */
    private String badge = "";


    public ConversationListAdapter(Context context) {
        this.context = context;
    }

    public void setItemListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void setChannelName(String name) {
        channelName = name;
    }

    public void setRoomBadge(String roomBadge) {
        badge = roomBadge;
    }

    /**
     * New rooms are appended at the end in the order they arrive; a known room is replaced at its
     * existing index.
     */
    public void setData(List<CustomerRoom> dataList) {
        removeLoading();
        int sizeBefore = customerRooms.size();
        for (CustomerRoom item: dataList){

            int position = findPosition(item);
            if (position == -1){
                customerRooms.add(item);
                viewTypes.add(CONVERSATION);
                notifyItemInserted(viewTypes.size() - 1);
            }else {
                customerRooms.remove(position);
                customerRooms.add(position, item);
                notifyItemChanged(position);
            }
        }

        int sizeAfter = customerRooms.size();
        // The loading row returns only when this call added at least one new room and the total is
        // now over 20. For example, going from 20 to 30 rooms adds it, while a call of only
        // updates at 30 rooms does not.
        addLoading(sizeAfter > 20 && sizeBefore < sizeAfter);
    }

    public int findPosition(CustomerRoom customerRoom){
        if (customerRooms.size() == 0) return -1;
        // Scans from the newest end and returns the index of the first match, or -1 when the room
        // is absent.
        for (int i = customerRooms.size()-1; i >= 0; i--) {
            if (customerRooms.get(i).getId() == customerRoom.getId()){
                return i;
            }
        }

        return -1;
    }

    private void addLoading(boolean isAdded){
        if (isAdded){
            viewTypes.add(LOADING);
            notifyItemInserted(viewTypes.size() - 1);
        }
    }

    public void removeLoading(){
        int position = getItemCount() - 1;
        if (viewTypes.size() > 0 && viewTypes.get(position) == LOADING) {
            viewTypes.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position  == -1 || position >= viewTypes.size()){
            return -1;
        }
        return viewTypes.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        switch (viewType) {
            case CONVERSATION:
                vh = new ConversationListVH(generateView(R.layout.item_list_conversation, parent), listener, badge);
                break;
            case LOADING:
                vh = new ViewHolder(generateView(R.layout.item_list_loading, parent));
                break;
        }
        return vh;
    }

    private View generateView(int layout, ViewGroup group) {
        return LayoutInflater.from(context).inflate(layout, group, false);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The loading row's index equals the room count, so this check skips binding it.
        if (customerRooms.size() > position)
            holder.bind(customerRooms.get(position), channelName);
    }


    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    public void clear(){
        // Both lists are cleared together, so rows and rooms stay aligned.
        viewTypes.clear();
        customerRooms.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }

        public void bind(CustomerRoom customerRoom, String channelName) {

        }
    }

    public interface OnItemClickListener{
        void onClick(int contactId, int roomId);
    }
}
