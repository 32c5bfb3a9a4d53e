package com.lordera.agent.ui.view;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.List;

/**
 * RecyclerView adapter whose items live in a {@link SortedList} ordered by {@link #compare}. The
 * list changes reach the adapter through onInserted, onRemoved, onChanged and onMoved, which notify
 * the matching ranges unless a subclass does otherwise. Items are told apart with equals.
 *
 * @param <T>  item type
 * @param <VH> view holder type
 */
public abstract class SortedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final SortedList<T> data;

    public SortedRecyclerViewAdapter() {
        data = new SortedList<>(getItemClass(), new SortedList.Callback<T>() {
            @Override
            public int compare(T o1, T o2) {
                return SortedRecyclerViewAdapter.this.compare(o1, o2);
            }

            @Override
            public void onInserted(int position, int count) {
                SortedRecyclerViewAdapter.this.onInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                SortedRecyclerViewAdapter.this.onRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                SortedRecyclerViewAdapter.this.onMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                SortedRecyclerViewAdapter.this.onChanged(position, count);
            }

            /**
             * An item put again always counts as changed, so its row is rebound.
             */
            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                return false;
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                return item1.equals(item2);
            }
        });
    }

    public SortedList<T> getData() {
        return data;
    }

    protected abstract Class<T> getItemClass();

    protected abstract int compare(T item1, T item2);

    protected void onInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    protected void onRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
    }

    protected void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    protected void onChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Index of the item equal to the given one, or -1.
     */
    public int findPosition(T item) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).equals(item)) return i;
        }
        return -1;
    }

    /**
     * Replaces the equal item, or adds the item in order. Returns its index.
     */
    public int addOrUpdate(T item) {
        int position = findPosition(item);
        if (position == -1) {
            return data.add(item);
        }
        data.updateItemAt(position, item);
        return position;
    }

    public void addOrUpdate(List<T> items) {
        data.beginBatchedUpdates();
        for (T item : items) {
            addOrUpdate(item);
        }
        data.endBatchedUpdates();
    }

    public void remove(T item) {
        data.remove(item);
    }
}
