/*
 * Shows a growing list of tags, each with a delete button. Tags are only ever appended through
 * setData, and a delete removes the tag locally before passing its id and former position to the
 * TagsAdapter.View callback. When the resolve flag is on and the session belongs to an agent,
 * newly bound rows hide their delete button.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.common.ActionEmpty;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.util.SessionManager;
import com.peldavik.qismo.chat.R;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.Holder> {
    private final List<DataItemTags> list = new ArrayList<>();
    private final Context context;
    private final View view;
    private boolean isResolve = false;

    public TagsAdapter(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public void setData(List<DataItemTags> data) {
        // Appends instead of replacing; after each add, getItemCount() - 1 is the new last index,
        // so every item gets its own insert notice.
        for (int i = 0; i < data.size(); i++) {
            list.add(data.get(i));
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void setData(DataItemTags data) {
        // Stores a new DataItemTags built from the name and id, not the object that was passed in.
        list.add(new DataItemTags(data.getName(), data.getId()));
        notifyItemInserted(getItemCount() - 1);
    }

    private void removeData(int pos, ActionEmpty actionEmpty) {
        if (pos >= 0 && pos < getItemCount()) {
            list.remove(pos);
            notifyItemRemoved(pos);
            // After the removal, the row that was below now sits at pos, and this asks for that
            // row to be rebound too.
            notifyItemChanged(pos);
            actionEmpty.call();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_tags, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(list.get(position), view, isResolve);
    }

    public void isResolve(boolean isResolve) {
        this.isResolve = isResolve;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final ImageView imgBtnDeleteTags;
        private DataItemTags item;
        private View view;

        /**
         * The fully qualified android.view.View is needed because the nested interface View
         * shadows it inside this class.
         */
        Holder(android.view.View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.tv_name);
            this.imgBtnDeleteTags = itemView.findViewById(R.id.btn_delete_tags);

            onDeleteTags();
        }

        private void bind(DataItemTags item, View view, boolean isResolve) {
            this.name.setText(item.getName());
            this.item = item;
            this.view = view;
            if (isResolve && SessionManager.isAgent()) {
                imgBtnDeleteTags.setVisibility(android.view.View.GONE);
            }
        }

        private void onDeleteTags() {
            imgBtnDeleteTags.setOnClickListener(v -> {
                // The position is read at click time; if it is -1 (no position), the range check
                // in removeData skips both the removal and the callback.
                int tagsPosition = getAbsoluteAdapterPosition();
                removeData(tagsPosition, () -> view.onDeleteItemTag(item.getId(), tagsPosition));

            });
        }

    }

    public interface View {
        void onDeleteItemTag(int id, int pos);
    }
}
