/*
 * Shows broadcast log entries in a RecyclerView, with the send date, time and message text on each
 * row, and passes row taps to a listener. addOrUpdate merges incoming entries by message id into
 * the adapter's own list and then redraws the whole list. Each holder keeps its bound entry and
 * the listener, so its click handler can hand the tapped entry back to the listener.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.broadcasthistory.BroadcastLogsItem;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.peldavik.qismo.chat.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BroadcastHistoryAdapter extends RecyclerView.Adapter<BroadcastHistoryAdapter.Holder> {
    private List<BroadcastLogsItem> dataList = new ArrayList<>();
    private Context context;
    private BroadcastHistoryAdapterListener view;

    public interface BroadcastHistoryAdapterListener{
        void onItemBroadcastHistoryClick(BroadcastLogsItem broadcastLogsItem);
    }

    public BroadcastHistoryAdapter(Context context, BroadcastHistoryAdapterListener view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Merges each incoming item by messageId. An unknown id is appended. A known id is removed
     * from its old slot and appended at the end, so an updated entry moves to the bottom instead
     * of staying in place. For example, [A, B, C] updated with a new A becomes [B, C, A]. Because
     * positions can shift this way, the whole list is redrawn with notifyDataSetChanged.
     */
    public void addOrUpdate(List<BroadcastLogsItem> dataList){
        for (int i = 0; i < dataList.size(); i++) {
            int position = findPosition(dataList.get(i));

           if(position == -1){
               this.dataList.add(dataList.get(i));

           }else{
               this.dataList.remove(position);
               this.dataList.add(dataList.get(i));
           }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan that compares message ids with equals and returns the first matching index, or
     * -1. Each lookup costs O(n), so merging m items costs O(n·m).
     */
    private int findPosition(BroadcastLogsItem item) {
        for(int i = 0; i < dataList.size(); i ++){
            if(item.getMessageId().equals(dataList.get(i).getMessageId())){
                return i;
            }
        }
        return -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_broadcat_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bindData(dataList.get(position));
        // The listener is handed over on every bind, so a recycled holder reports to the adapter's
        // listener, whichever entry it last showed.
        holder.bindView(view);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Uses the row position as the id, so an id belongs to a slot and not to a log entry; after
     * addOrUpdate moves entries, the same id can refer to a different entry.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvDate, tvTime, tvMessage;
        private ProgressBar progressBar;
        private BroadcastLogsItem item;
        private BroadcastHistoryAdapterListener view;
        Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMessage =itemView.findViewById(R.id.tv_message);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }

        void bindData(BroadcastLogsItem item){
            this.item = item;
            // The sentAt value is parsed once into a Date, and that Date is then formatted twice:
            // once as the date label and once as the time.
            Date date = MulticahnnelDateUtils.getDateTimeMultichannel(item.getSentAt());
            tvDate.setText(MulticahnnelDateUtils.getDateStringFromDateTimeline(date));
            tvTime.setText(MulticahnnelDateUtils.getFullTime(date));
            tvMessage.setText(item.getMessage());
        }

        void bindView(BroadcastHistoryAdapterListener view){
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.onItemBroadcastHistoryClick(item);
        }
    }
}
