/*
 * Lists channels for bulk resolving, one row per channel id. A row's isResolve flag selects a
 * plain layout (view type 1) or a progress layout (view type 2). maxResolve tracks the channel ids
 * currently allowed to resolve, capped at three. isMaxResolveChannel admits ids to it, the
 * single-item setData removes them, and updateResolveProgress checks membership to decide whether
 * a row shows progress or returns to the plain layout. processListRunning hands the same list out
 * through BulkResolveWaListener.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.bulkresolvewa.DataItem;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.lordera.agent.ui.common.BulkResolveWaListener;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.resolvewa.BulkResolveWaHolder;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.resolvewa.BulkResolveWaProgressHolder;

import java.util.ArrayList;
import java.util.List;

public class BulkResolveWaAdapter extends RecyclerView.Adapter<BulkResolveWaAdapter.ViewHolder> implements BulkResolveWaListener {

    private List<DataItem> dataResolveWa = new ArrayList<>();
    private Context context;
    private ListBulkWaListener listener;
    /**
     * Channel ids admitted to resolving; isMaxResolveChannel adds an id only while fewer than
     * three are present. processListRunning returns this list object itself, not a copy, so
     * callers see later changes.
     */
    private List<Integer> maxResolve = new ArrayList<>();

    public BulkResolveWaAdapter(Context context, ListBulkWaListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Appends only rows whose channel id is not already present; rows that already exist are left
     * untouched, unlike in the single-item overload.
     */
    public void setData(List<DataItem> dataItems){
        for(DataItem itemParams : dataItems){
            int position = findPosition(itemParams);
            if(position == -1){
                dataResolveWa.add(itemParams);
                notifyItemInserted(dataResolveWa.size() - 1);
            }
        }
    }

    /**
     * Replaces an existing row in place and removes its channel from maxResolve, which frees a
     * slot. Unknown channel ids are ignored. The (Integer) cast makes List.remove match by value
     * instead of treating the id as an index.
     */
    public void setData(DataItem dataItems){
        int position = findPosition(dataItems);
        if(position > -1){
            maxResolve.remove((Integer) dataItems.getChannelId());
            dataResolveWa.remove(position);
            dataResolveWa.add(position, dataItems);
            notifyItemChanged(position, dataItems);
        }
    }

    /**
     * For each row with this channel id, membership in maxResolve decides the outcome. If the
     * channel is a member, the progress is stored and the row is flagged as resolving, so it
     * switches to the progress layout. Otherwise the flag is cleared and the row falls back to the
     * plain layout. In both cases the layout change happens on rebind through getItemViewType.
     */
    public void updateResolveProgress(int channelId, Progress progress){
        for (int i = 0; i < dataResolveWa.size(); i++){
            if(dataResolveWa.get(i).getChannelId() == channelId){
                int position = findPosition(dataResolveWa.get(i));
                boolean stillResolve = maxResolve.contains(channelId);
                if(stillResolve) {
                    dataResolveWa.get(i).setProgress(progress);
                    dataResolveWa.get(i).setResolve(true);
                    notifyItemChanged(position, dataResolveWa.get(i));
                } else if(!stillResolve){
                    dataResolveWa.get(i).setResolve(false);
                    notifyItemChanged(position, dataResolveWa.get(i));
                }
            }
        }
    }

    private int findPosition(DataItem itemParams){
        if(dataResolveWa.size() == 0) return -1;
        for (int i = 0; i < dataResolveWa.size(); i++) {
            if(dataResolveWa.get(i).getChannelId() == itemParams.getChannelId()){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if at least one row is flagged as resolving; it scans the whole list, even
     * after a match.
     */
    public boolean isAnotherResolve(){
        boolean isResolving = false;
        for (int i = 0; i < dataResolveWa.size(); i++) {
            if (dataResolveWa.get(i).isResolve()){
                isResolving = true;
            }
        }
        return isResolving;
    }

    /**
     * Returns whether all three slots were already taken before this call, and admits channelId if
     * there is room and it is not already listed. For example, with [4, 7], calling with 9 returns
     * false and the list becomes [4, 7, 9]; a following call with 12 returns true and adds
     * nothing.
     */
    public boolean isMaxResolveChannel(int channelId){
        boolean isFull = maxResolve.size() == 3;
        if(maxResolve.size() < 3 && !maxResolve.contains(channelId)){
            maxResolve.add(channelId);
        }
        return isFull;
    }

    @Override
    public List<Integer> processListRunning() {
        return maxResolve;
    }

    /**
     * Type 1 means the plain row and type 2 means the progress row; onCreateViewHolder and getView
     * branch on these same values.
     */
    @Override
    public int getItemViewType(int position) {
        if(!dataResolveWa.get(position).isResolve()){
            return 1;
        }
        return 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1){
            return new BulkResolveWaHolder(getView(parent, viewType));
        }else {
            return new BulkResolveWaProgressHolder(getView(parent, viewType));
        }
    }

    private View getView(ViewGroup parent, int viewType){
        return LayoutInflater.from(context).inflate(viewType == 1 ? R.layout.item_bulk_resolve_wa
                : R.layout.item_bulk_relove_wa_progress, parent, false);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(dataResolveWa.get(position), context, listener);
    }

    @Override
    public int getItemCount() {
        return dataResolveWa.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvCount;
        public ViewHolder(View itemView) {
            super(itemView);
            tvCount = itemView.findViewById(R.id.tv_count);
        }

        /**
         * Fills only the total room count; context and listener are not used in this class.
         */
        public void bind(DataItem params, Context context, ListBulkWaListener listener){
            tvCount.setText(String.valueOf(params.getTotalRooms()));
        }
    }

    public interface ListBulkWaListener {
        void onCancleListClick(int channelId);
        void onListResolveDone(int channelId);
        void onListClick(int channelId);
    }
}
