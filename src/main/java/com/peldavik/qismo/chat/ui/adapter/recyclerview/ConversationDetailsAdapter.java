/*
 * Shows a conversation's comments in sort order through SortedRecyclerViewAdapter, plus two extra
 * rows: a resolved indicator at the top when status is "resolved", and a load-more row at the
 * bottom. viewTypes holds one type per displayed row, so it has to stay in step with the sorted
 * data through inserts and moves. When status is "resolved", data positions and row positions
 * differ by one; getRowPosition and getRealPosition convert between them. setStatus must run
 * before setData, because status decides both that offset and whether the indicator is added.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail.ConversationLoadMoreVH;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail.ConversationMessageReplyVH;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail.ConversationMessageVH;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversationDetailsAdapter extends SortedRecyclerViewAdapter<PeldavikComment, ConversationDetailsAdapter.ConversationVH> {
    private final LayoutInflater inflater;
    private final int LOAD_MORE = 1;
    private final int MESSAGE = 2;
    private final int MESSAGE_REPLY = 3;
    private final int INDICATOR = 4;
    /**
     * The default "resolved" means that, unless setStatus changes it before data arrives, an
     * indicator row is added on the first fill and every data position is shifted down by one row.
     */
    private String status = "resolved";
    /**
     * Id of the last comment in the most recent page that added a load-more row. It stops the same
     * page from adding the row twice, and getLastItemId returns it.
     */
    private long currentId = 0L;
    private OnItemClickListener listener;
    /**
     * One entry per displayed row, and getItemCount returns its size, so every row added or
     * removed must also be added to or removed from this list.
     */
    private final List<Integer> viewTypes = new ArrayList<>();
    private String customerId = "";

    public ConversationDetailsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItemListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Drops any trailing load-more row, adds the indicator on the first fill of a resolved
     * conversation, inserts or updates each comment, and then re-adds load-more if the page was
     * large enough.
     */
    public void setData(List<PeldavikComment> dataList) {
        removeLoadMore();

        if(status.equals("resolved") && getItemCount() == 0){
            viewTypes.add(INDICATOR);
            notifyItemInserted(0);
        }
        for (PeldavikComment item : dataList) {
            int position = findPosition(item);
            if (position == -1) {
                // The view type is appended first; once getData().add returns the sorted index,
                // the entry is moved to the matching row. For example, with a resolved status and
                // rows [INDICATOR, MESSAGE], a comment sorted to data index 0 has its type moved
                // to row 1.
                viewTypes.add(item.getType() == PeldavikComment.Type.REPLY ? MESSAGE_REPLY : MESSAGE);
                int index = getData().add(item);
                viewTypes.add(getRowPosition(index), viewTypes.remove(viewTypes.size() - 1));
            }else {

                getData().updateItemAt(position, item);
                notifyItemChanged(getRowPosition(position));
            }
        }

        // A page of 10 or more comments is treated as a sign that more may follow; the last
        // comment's id becomes the key for the load-more row.
        if (dataList.size() > 9){
            addLoadMore(dataList.get(dataList.size() - 1).getId());
        }
    }

    /**
     * Converts a row position to a data position; for example, when resolved, row 3 maps to
     * comment 2.
     */
    private int getRealPosition(int position){
        return status.equals("resolved") ? position - 1:position;
    }

    /**
     * Converts a data position to a row position; for example, when resolved, comment 0 is shown
     * at row 1, below the indicator.
     */
    private int getRowPosition(int dataPosition){
        return status.equals("resolved") ? dataPosition + 1 : dataPosition;
    }

    private void addLoadMore(long newId){
        if (currentId != newId){
            viewTypes.add(LOAD_MORE);
            currentId = newId;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The size check runs first, so an empty list never reaches get(-1); only a trailing LOAD_MORE
     * row is removed.
     */
    public void removeLoadMore(){
        int position = getItemCount() - 1;
        if (viewTypes.size() > 0 && viewTypes.get(position) == LOAD_MORE) {
            viewTypes.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns null when there are no comments. Otherwise it returns currentId, which stays 0 until
     * some page adds a load-more row.
     */
    public Long getLastItemId(){
        if (getData().size() == 0){
            return null;
        }else {
            return currentId;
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
    public long getItemId(int position) {
        // Indexes comments by the raw position, without the indicator offset; positions at or past
        // the comment count return -1.
        if (position >= getData().size()){
            return -1;
        }
        return getData().get(position).getId();
    }

    @Override
    public ConversationVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than the four constants leaves vh as null.
        ConversationVH vh = null;
        switch (viewType) {
            case LOAD_MORE:
                vh = new ConversationLoadMoreVH(generateView(R.layout.item_load_more_conversation, parent), listener);
                break;
            case MESSAGE:
                vh = new ConversationMessageVH(generateView(R.layout.item_converstions, parent), customerId, listener);
                break;
            case MESSAGE_REPLY:
                vh = new ConversationMessageReplyVH(generateView(R.layout.item_converstions_reply, parent), customerId);
                break;
            case INDICATOR:
                vh = new ConversationVH(generateView(R.layout.item_resolved_conversation, parent));
                break;
        }
        return vh;
    }

    private View generateView(int layout, ViewGroup group) {
        return inflater.inflate(layout, group, false);
    }

    @Override
    public void onBindViewHolder(ConversationVH holder, int position) {
        // Skips the indicator row and the load-more row; the load-more row's data position equals
        // the comment count, so the last check excludes it.
        if(position < getItemCount() && viewTypes.get(position) != INDICATOR
                && getRealPosition(position) < getData().size() ) {
            holder.bind(getData().get(getRealPosition(position)));
        }
    }

    @Override
    protected Class<PeldavikComment> getItemClass() {
        return PeldavikComment.class;
    }

    /**
     * Comments with id -1 always sort before comments that have an id. Within the same kind,
     * comparison uses time when both ids are -1 and the id otherwise, with the arguments passed as
     * o2 then o1.
     */
    @Override
    protected int compare(PeldavikComment o1, PeldavikComment o2) {
        if (o1.equals(o2)) {
            return 0;
        } else if (o2.getId() == -1 && o1.getId() == -1) {
            return PeldavikAndroidUtil.compare(o2.getTime().getTime(), o1.getTime().getTime());
        } else if (o2.getId() != -1 && o1.getId() != -1) {
            return PeldavikAndroidUtil.compare(o2.getId(), o1.getId());
        } else {
            if (o2.getId() == -1) {
                return 1;
            } else if (o1.getId() == -1) {
                return -1;
            } else {
                return PeldavikAndroidUtil.compare(o2.getTime().getTime(), o1.getTime().getTime());
            }
        }
    }

    @Override
    protected void onInserted(int position, int count) {
        notifyItemRangeInserted(getRowPosition(position), count);
    }

    @Override
    protected void onChanged(int position, int count) {
        notifyItemRangeChanged(getRowPosition(position), count);
    }

    @Override
    protected void onMoved(int fromPosition, int toPosition) {
        int from = getRowPosition(fromPosition);
        int to = getRowPosition(toPosition);
        // Moves the view-type entry along with the data, so viewTypes keeps matching the sorted
        // order; the row is then marked as changed so it rebinds.
        viewTypes.add(to, viewTypes.remove(from));
        notifyItemMoved(from, to);
        notifyItemChanged(to);
    }


    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    /**
     * On an empty list, get(-1) throws IndexOutOfBoundsException; it returns true only when the
     * last row is the load-more row.
     */
    public boolean isReadyToLoad(){
        return viewTypes.get(getItemCount() - 1).equals(LOAD_MORE);
    }

    public static class ConversationVH extends RecyclerView.ViewHolder {

        public ConversationVH(View v) {
            super(v);
        }

        public void bind(PeldavikComment comment) {

        }
    }

    public interface OnItemClickListener{
        void onClickLoadMore();
        void onClick(PeldavikComment peldavikComment, PeldavikComment.Type type);
    }
}
