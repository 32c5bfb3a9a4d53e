/*
 * Lists an agent's assigned roles as text chips, each capped at half the screen width minus 32dp.
 * For each bound role the holder measures the name off-screen against the parent width taken when
 * the holder was created. Only names at least 160dp wide become clickable, and a click opens a
 * dialog titled "Role" showing the full name. The constructor needs an Activity context to read
 * the display metrics.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.profile.AssignedAgentRolesItem;
import com.lordera.agent.ui.dialog.CustomInfoDialog;
import com.peldavik.qismo.chat.R;

import java.util.ArrayList;
import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.Holder> {
    private Context context;
    private List<AssignedAgentRolesItem> agentRolesItems = new ArrayList<>();
    private int maxWidth;

    /**
     * The cast throws ClassCastException unless the context is an Activity. Example: a display
     * 1080px wide at density 2.75 turns 32dp into 88px, so maxWidth = 540 - 88 = 452px.
     */
    public RoleAdapter(Context context) {
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int maxsize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, metrics));
        maxWidth = metrics.widthPixels / 2 - maxsize;
    }

    public void setData(List<AssignedAgentRolesItem> data) {
        this.agentRolesItems = data;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's measured width is captured once per holder and reused as the measuring
        // limit for every later bind.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_role, parent, false), parent.getMeasuredWidth());
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AssignedAgentRolesItem roles = agentRolesItems.get(position);
        // Applied on every bind with the same value, so each recycled holder's TextView keeps the
        // cap.
        holder.setMaxWidtSize(maxWidth);
        holder.bind(roles);
    }

    @Override
    public int getItemCount() {
        return agentRolesItems.size();
    }

    static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView textRole;
        private String roleName;
        private int parentWidth;
        private int maxSize;

        Holder(View itemView, int parentWidth) {
            super(itemView);
            this.parentWidth = parentWidth;
            // Pixel threshold for the width check in bind; since getWidth never exceeds
            // parentWidth, a parent narrower than this leaves no name clickable.
            maxSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, itemView.getResources().getDisplayMetrics()));
            this.textRole = itemView.findViewById(R.id.tv_role);
        }

        void bind(AssignedAgentRolesItem assignedAgentRolesItem) {
            this.roleName = assignedAgentRolesItem.getName();
            // The name is measured at the role TextView's text size in pixels. Only names reaching
            // 160dp get the click listener that opens the dialog.
            if (getWidth(itemView.getContext(), assignedAgentRolesItem.getName(), Math.round(textRole.getTextSize())) >= maxSize) {
                itemView.setOnClickListener(this);
            } else {
                // Clearing the listener matters for recycled holders: without it, a short name
                // would keep the click handler from a long name bound earlier.
                itemView.setOnClickListener(null);
            }

            textRole.setText(assignedAgentRolesItem.getName());
        }


        /**
         * An off-screen TextView is measured with AT_MOST parentWidth, so the result never exceeds
         * that width.
         */
        private int getWidth(Context context, String text, int textSize) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return textView.getMeasuredWidth();
        }

        @Override
        public void onClick(View v) {
            // roleName is set in bind before the listener is chosen, so the dialog always shows
            // the name last bound to this row.
            CustomInfoDialog customInfoDialog = new CustomInfoDialog(itemView.getContext());
            customInfoDialog.setTitle("Role");
            customInfoDialog.setDescription(roleName);
            customInfoDialog.show();
        }

        void setMaxWidtSize(int maxWidth) {
            textRole.setMaxWidth(maxWidth);
        }
    }
}
