/*
 * Shows key/value notes in a list, with edit and delete buttons on each row that report back
 * through OnItemClickListener using the row position. setData swaps the backing list and redraws
 * every row, while findPosition maps a note back to its row by key. Each bind rebuilds the value
 * TextView so that a URL found in the value becomes a clickable link opened through ACTION_VIEW.
 * The resolved flag, set through isResolved, hides both buttons on rows bound after it is set.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.util.URLSpanNoUnderline;

import java.util.ArrayList;
import java.util.List;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.Holder> {
    private final Context context;
    private final OnItemClickListener onItemClickListener;
    /**
     * Starts empty so getItemCount works before setData is called.
     */
    private List<UserPropertiesItem> list = new ArrayList<>();
    private boolean isResolved = false;

    public NotesAdapter(Context context, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Assigns the caller's list object directly and refreshes every row, since
     * notifyDataSetChanged carries no item ranges.
     */
    public void setData(List<UserPropertiesItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Scans from the end but keeps overwriting position, so the lowest matching index wins; e.g.
     * keys [a, b, a] searched for a give 0. Returns -1 when no key matches or the list is null.
     */
    public int findPosition(UserPropertiesItem data) {
        int position = -1;
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getKey().equals(data.getKey())) {
                    position = i;
                }
            }
        }
        return position;
    }

    /**
     * Only stores the flag; rows already on screen change at their next bind, because no notify
     * call is made here.
     */
    public void isResolved(boolean isResolved) {
        this.isResolved = isResolved;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_additional_info, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(position, onItemClickListener, isResolved);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        private final TextView edtKey;
        private final FrameLayout valueContainer;
        private final TextView btnEdit;
        private final TextView btnDelete;
        private TextView edtValue;
        /**
         * Position and listener are saved at bind time because the click handlers are attached
         * once in the constructor and read these fields on each click.
         */
        private int position;
        private OnItemClickListener onItemClickListener;

        Holder(View itemView) {
            super(itemView);
            this.edtKey = itemView.findViewById(R.id.et_notes_key);
            this.valueContainer = itemView.findViewById(R.id.valueContainer);
            this.btnEdit = itemView.findViewById(R.id.btn_item_edit);
            this.btnDelete = itemView.findViewById(R.id.btn_item_delete);
            onClick();
        }

        private void bind(int position, OnItemClickListener onItemClickListener, boolean isResolved) {
            this.onItemClickListener = onItemClickListener;
            this.position = position;
            // Guards against a position past the list's end; in that case the key and value views
            // keep what they showed before.
            if (position < list.size()) {
                String notesKey = list.get(position).getKey();
                String notesValue = list.get(position).getValue();
                edtKey.setText(notesKey);
                bindValue(notesValue);
            }
            if (isResolved) {
                btnEdit.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
        }

        private void bindValue(String message) {
            // A fresh TextView is built for each bind and swapped into valueContainer, so the span
            // and movement method of a previous note never carry over.
            edtValue = createTvValue();
            if (message != null) {
                edtValue.setTextIsSelectable(true);
                SpannableString spannable = new SpannableString(message);
                URLSpanNoUnderline urlSpan = new URLSpanNoUnderline(context, message).setListener((str, link) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
                int start = urlSpan.getMatchStart();
                int end = urlSpan.getMatchEnd();
                // A start or end of -1 means URLSpanNoUnderline found no link, so the value is
                // shown without the span or link handling.
                if (start > -1 && end > -1) {
                    spannable.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    edtValue.setMovementMethod(URLSpanNoUnderline.EnhancedMovementMethod.getInstance());
                }
                edtValue.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                edtValue.setText("", TextView.BufferType.NORMAL);
            }
            // Clearing the container first keeps a recycled row from stacking the old value view
            // under the new one.
            valueContainer.removeAllViews();
            valueContainer.addView(edtValue);
        }

        private TextView createTvValue() {
            TextView tvValue = new TextView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            tvValue.setLayoutParams(layoutParams);
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvValue.setTextColor(ContextCompat.getColor(context, R.color.peldavik_secondary_text));
            tvValue.setTypeface(ResourcesCompat.getFont(itemView.getContext(), R.font.inter_regular));
            return tvValue;
        }

        private void onClick() {
            btnEdit.setOnClickListener(v -> {
                // edtValue stays null until a bind has gone through bindValue, so an edit before
                // that sends an empty value.
                String value = edtValue == null ? "" : edtValue.getText().toString();
                onItemClickListener.onItemEdit(edtKey.getText().toString(), value, position);
            });
            btnDelete.setOnClickListener(v -> onItemClickListener.onItemDelete(position));
        }


    }

    public interface OnItemClickListener {
        void onItemEdit(String key, String value, int position);

        void onItemDelete(int position);
    }
}
