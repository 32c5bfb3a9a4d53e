/*
 * Displays agent cards in a RecyclerView, using the base class's getData() list. A trailing item
 * flagged as loading stands in for a progress row: setLoading appends it and removeLoading drops
 * it. Clicking a card marks it selected, repaints it, and reports its position;
 * clearSelectedOnOtherAgent and clearAllSelectedAgent unselect the others. Each holder joins the
 * agent's role names and measures them against the screen width minus 32dp. When the text reaches
 * that limit, a "more" link appears that opens a dialog with the full list.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.otheragent.UserRolesItem;
import com.lordera.agent.ui.dialog.CustomInfoDialog;
import com.lordera.agent.ui.view.SortedRecyclerViewAdapter;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class AgentAdapter extends SortedRecyclerViewAdapter<AgentsItem, AgentAdapter.AgentViewHolder> {
    private final Context context;
    /**
     * Copied into each holder in onBindViewHolder before bindData reads it.
     */
    private boolean isHideCounter = false;
    /**
     * Passed to every holder on each bind, together with the bound position.
     */
    private final OnItemAgentClickListener view;

    public interface OnItemAgentClickListener {
        void onAgentClick(int position);
    }

    public AgentAdapter(Context context, OnItemAgentClickListener listener) {
        this.context = context;
        this.view = listener;
    }

    public void hideCounter(boolean isHideCounter) {
        this.isHideCounter = isHideCounter;
    }

    public void setLoading() {
        // Posted to the UI thread. A placeholder is added only when the list is non-empty and its
        // last item is not already loading, so repeated calls never stack placeholders and an
        // empty list never gets one.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            if (getData().size() != 0) {
                final int i = getData().size() - 1;
                if (!getData().get(i).isLoading()) {
                    AgentsItem agentsItem = new AgentsItem();
                    agentsItem.setLoading(true);
                    agentsItem.setSelected(false);
                    getData().add(agentsItem);
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void removeLoading() {
        // Only the last item is checked, because setLoading only ever appends there. The notify
        // fires even when nothing was removed.
        if (getData().size() != 0) {
            final int i = getData().size() - 1;
            if (getData().get(i).isLoading()) {
                getData().removeItemAt(i);
            }
            notifyDataSetChanged();
        }
    }

    public void clearSelectedOnOtherAgent(int selectedPosition) {
        // Each other row gets its own notifyItemChanged, so the selected row is not rebound and
        // keeps the background set in onClick.
        for (int i = getData().size() - 1; i >= 0; i--) {
            if (i != selectedPosition) {
                getData().get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }
    }

    public void clearAllSelectedAgent() {
        for (int i = 0; i < getData().size(); i++) {
            getData().get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void clearList() {
        if (getData().size() > 0) {
            getData().clear();
        }
    }

    class AgentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvAgentName;
        private TextView tvAgentEmail;
        private TextView tvAgentRole;
        private TextView tvMore;
        private ImageView imgIndicator;
        private TextView tvCustomerCount;
        /**
         * The holder's own copy, set through hideCounter just before bindData on each bind.
         */
        private boolean isHideCounter = false;
        private CircleImageView imgAvatar;
        private AgentsItem item;
        private RelativeLayout container;
        private OnItemAgentClickListener view;
        /**
         * Captured in bindView and reported on click. It reflects the position at bind time.
         */
        private int position;
        private ProgressBar progress;
        private CardView cvItemAgent;
        private int deviceWidth;
        private int padding;

        AgentViewHolder(View itemView) {
            super(itemView);
            initComponent();
            findView();
            itemView.setOnClickListener(this);
        }

        private void initComponent() {
            // Converts 32dp to pixels; at a density of 2.0 this gives 64 px. Together with the
            // display width in pixels, it gives the width available for the role label. It is
            // computed once per holder.
            padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, itemView.getResources().getDisplayMetrics()));
            Display display = ((WindowManager) itemView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            deviceWidth = size.x;
        }

        private void findView() {
            tvAgentName = itemView.findViewById(R.id.tv_agent_name);
            tvAgentEmail = itemView.findViewById(R.id.tv_agent_email);
            tvAgentRole = itemView.findViewById(R.id.tv_agent_role);
            tvCustomerCount = itemView.findViewById(R.id.tv_customer_count);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            imgIndicator = itemView.findViewById(R.id.imgIndicator);
            container = itemView.findViewById(R.id.container_item_agent);
            tvMore = itemView.findViewById(R.id.tv_agent_role_more);
            progress = itemView.findViewById(R.id.progress);
            cvItemAgent = itemView.findViewById(R.id.cv_item_agent);
        }

        void bindView(OnItemAgentClickListener view, int position) {
            this.view = view;
            this.position = position;
        }

        void bindData(AgentsItem item) {
            // A loading row shows only the progress bar.
            if (item.isLoading()) {
                this.item = item;
                cvItemAgent.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else {
                cvItemAgent.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                this.item = item;
                StringBuilder divisionName = new StringBuilder();
                tvAgentName.setText(item.getName());
                tvAgentEmail.setText(item.getEmail());
                tvCustomerCount.setText(String.valueOf(item.getCurrentCustomerCount()));
                // Role names are joined with ", " and no trailing separator; for example,
                // ["Sales", "Support"] becomes "Sales, Support". An empty role list gives an empty
                // label.
                int arrSize = item.getUserRoles().size();
                for (int i = 0; i < arrSize; i++) {
                    String name = item.getUserRoles().get(i).getName();
                    if (i != arrSize - 1) {
                        name = name + ", ";
                    }
                    divisionName.append(name);
                }
                tvAgentRole.setText(divisionName);
                if (isHideCounter) {
                    tvCustomerCount.setVisibility(View.GONE);
                }
                // The background is chosen from the selection state on every bind, so a recycled
                // card shows its current item's state.
                cvItemAgent.setBackground(ContextCompat.getDrawable(itemView.getContext(), item.isSelected()
                        ? R.drawable.rounded_corner_bg_agent_selected : R.drawable.rounded_corner_white));

                showOrHideButtonMore(divisionName);

                // The indicator is tinted with the primary color when the agent is available and
                // gray otherwise.
                imgIndicator.setColorFilter(ContextCompat.getColor(context, item.isIsAvailable()
                        ? R.color.colorPrimary
                        : R.color.colorGray), PorterDuff.Mode.SRC_IN);
                imgIndicator.setImageTintList(ColorStateList.valueOf(!item.isIsAvailable() ? 1 : 0));
            }
        }

        private void showOrHideButtonMore(StringBuilder divisionName) {
            int pxSize = context.getResources().getDimensionPixelSize(R.dimen.text_sender_size);
            // The measurement uses AT_MOST with the available width, so the result never exceeds
            // size. The link therefore shows exactly when the text fills the limit. For example,
            // 1080 px minus 64 px gives 1016; text that would need 1200 px measures as 1016, which
            // equals size, so "more" is shown.
            int labelSize = getWidth(divisionName, pxSize, deviceWidth - padding);
            int size = deviceWidth - padding;
            if (size <= labelSize) {
                tvMore.setVisibility(View.VISIBLE);
                tvMore.setOnClickListener(view1 -> {
                    CustomInfoDialog customInfoDialog = new CustomInfoDialog(itemView.getContext());
                    customInfoDialog.setTitle("Agent Division");
                    customInfoDialog.setDescription(divisionName.toString());
                    customInfoDialog.show();
                });
            } else {
                tvMore.setVisibility(View.GONE);
            }
        }

        /**
         * Measures on a detached TextView with no padding, the default typeface, and the given
         * pixel text size, leaving the height unconstrained.
         */
        private int getWidth(CharSequence charSequence, int size, int width) {
            TextView tv = new TextView(context);
            tv.setPadding(0, 0, 0, 0);
            tv.setTypeface(Typeface.DEFAULT);
            tv.setText(charSequence, TextView.BufferType.SPANNABLE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return tv.getMeasuredWidth();
        }

        void bindImage(String avatarUrl) {
            ImageManager.renderAvatar(avatarUrl, imgAvatar, true);
        }

        void hideCounter(boolean isHide) {
            this.isHideCounter = isHide;
        }

        @Override
        public void onClick(View view) {
            // Loading rows and already-selected rows ignore clicks. Otherwise the item is marked
            // and repainted at once, without a notify, before the listener receives the bound
            // position.
            if (!item.isLoading() && !item.isSelected()) {
                item.setSelected(true);
                cvItemAgent.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_corner_bg_agent_selected));
                this.view.onAgentClick(position);
            }
        }
    }

    @Override
    public AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_agent, parent, false);
        return new AgentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AgentViewHolder holder, int position) {
        // The holder needs the hide flag and the listener before bindData runs, which is why those
        // calls come first.
        AgentsItem item = getData().get(position);
        holder.hideCounter(isHideCounter);
        holder.bindView(view, position);
        holder.bindImage(item.getAvatarUrl());
        holder.bindData(item);
    }

    @Override
    public long getItemId(int position) {
        return getData().get(position).getId();
    }

    @Override
    protected Class<AgentsItem> getItemClass() {
        return AgentsItem.class;
    }

    @Override
    public int getItemCount() {
        // The count includes the loading placeholder when one is present.
        return getData().size();
    }

    @Override
    protected int compare(AgentsItem item1, AgentsItem item2) {
        return -1;
    }
}
