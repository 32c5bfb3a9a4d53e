/*
 * Shows predefined responses as RecyclerView cards, each with a title, subtitle, description and
 * an image loaded through ImageManager. The rows come from the list returned by getData(). Each
 * card's background follows the item's own selected flag, so the selection lives in the data and
 * survives rebinding. Tapping an unselected card sets its flag, highlights it at once and reports
 * the bound position to the listener. clearSelectedOnOtherPredefined can then unset the flag on
 * every other item and rebind those rows.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.R;
import com.lordera.agent.data.model.predefinedMessage.PredefinedResponse;
import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;
import com.lordera.agent.util.content.image.ImageManager;

public class PredefinedAdapter extends SortedRecyclerViewAdapter<PredefinedResponse, PredefinedAdapter.PredefinedViewHolder> {
    private final Context context;
    private final OnItemPredefinedClickListener view;

    /**
     * Caches the row's views and keeps the bound item, position and listener, so onClick can act
     * without going back to the adapter.
     */
    static class PredefinedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle;
        private TextView tvSubtitle;
        private TextView tvDescription;
        private RelativeLayout container;
        private OnItemPredefinedClickListener view;
        /**
         * Only bindView sets this, so a click reports the index from the last bind.
         */
        private int position = 0;
        private PredefinedResponse item;
        private ImageView imgContent;
        private ProgressBar progress;
        private CardView cvItemPredefined;

        PredefinedViewHolder(View itemView) {
            super(itemView);
            findView();
            itemView.setOnClickListener(this);
        }

        private void findView() {
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
            tvDescription = itemView.findViewById(R.id.tv_description);
            imgContent = itemView.findViewById(R.id.img_content);
            container = itemView.findViewById(R.id.container_predefined);
            progress = itemView.findViewById(R.id.progress);
            cvItemPredefined = itemView.findViewById(R.id.cv_item_predefined);

        }

        /**
         * Must run before the row can be clicked, because onClick calls the stored listener.
         */
        void bindView(OnItemPredefinedClickListener view, int position) {
            this.view = view;
            this.position = position;
        }

        void bindImage(String imageUrl) {
            ImageManager.renderImageMessage(imageUrl, imgContent, imageUrl, false);
        }

        void bindData(PredefinedResponse data) {
            this.item = data;
            tvTitle.setText(data.getTitle());
            tvSubtitle.setText(data.getSubtitle());
            tvDescription.setText(data.getDescription());
            // Both branches set a background, so a recycled row never keeps the previous item's
            // highlight.
            if (data.isSelected()) {
                container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_corner_bg_predefined_select));
            } else {
                container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_corner_white));
            }
        }

        @Override
        public void onClick(View view) {
            // A tap on a card that is already selected does nothing, so the listener fires once
            // per selection.
            if (!item.isSelected()) {
                item.setSelected(true);
                container.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_corner_bg_predefined_select));
                this.view.onPredefinedClick(position);
            }
        }

    }

    public PredefinedAdapter(Context context, OnItemPredefinedClickListener view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Clears the flag and requests a rebind for every index except position, walking from the end.
     * With four items and position 1, items 3, 2 and 0 are cleared and the item at 1 is left as it
     * is.
     */
    public void clearSelectedOnOtherPredefined(int position) {
        for (int i = getData().size() -1 ; i >= 0; i--) {
            if (i != position) {
                getData().get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Empties the backing list and sends no change notification.
     */
    public void clearList() {
        if (getData().size() > 0) {
            getData().clear();
        }
    }

    @NonNull
    @Override
    public PredefinedAdapter.PredefinedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new PredefinedAdapter.PredefinedViewHolder(LayoutInflater.from(context).inflate(R.layout.item_predifined, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull PredefinedViewHolder holder, int position) {
        // The position and listener are bound before the image and text, so the holder is ready
        // for clicks once bindData sets the item.
        PredefinedResponse item = getData().get(position);
        holder.bindView(view, position);
        holder.bindImage(item.getImage_url());
        holder.bindData(item);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions, so they follow the index rather than the item.
        return position;
    }

    @Override
    protected Class<PredefinedResponse> getItemClass() {
        return PredefinedResponse.class;
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    protected int compare(PredefinedResponse o1, PredefinedResponse o2) {
        return -1;
    }

    public interface OnItemPredefinedClickListener {
        void onPredefinedClick(int position);
    }
}
