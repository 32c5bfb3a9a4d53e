/*
 * Holds a RecyclerView list of agents, keyed by id, in a list it owns. addOrUpdate merges a batch:
 * unknown ids are appended, and known ones are removed and re-added at the end with the new data.
 * When SessionManager.isLoginNot(SessionManager.AGENT) is true, the entry whose email equals
 * accountEmail is skipped. Each holder shows the avatar, name, and email, and colors the avatar
 * border and indicator by availability.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.Holder> {

    /**
     * Owned by the adapter and changed only through addOrUpdate, with each change notified
     * individually.
     */
    private final List<AgentsItem> dataList = new ArrayList<>();
    private final Context context;
    /**
     * Compared against each incoming agent's email in addOrUpdate.
     */
    private final String accountEmail;

    public AgentsAdapter(Context context, String accountEmail) {
        this.context = context;
        this.accountEmail = accountEmail;
    }

    /**
     * Current [A(1), B(2)] merged with batch [B'(2), C(3)]: B is removed from index 1, then B' is
     * appended, giving [A, B']. Next C is appended, giving [A, B', C]. An updated item therefore
     * always moves to the end.
     */
    public void addOrUpdate(List<AgentsItem> dataList, String area) {
        boolean proceed;
        for (int i = 0; i < dataList.size(); i++) {
            AgentsItem item = dataList.get(i);
            int position = findPosition(item);

            // The email is read only when the session check is true, and it must then be non-null
            // for equals to run.
            if (SessionManager.isLoginNot(SessionManager.AGENT) && dataList.get(i).getEmail().equals(accountEmail)) {
                proceed = false;
            } else {
                proceed = true;
            }

            if (proceed && position == -1) {
                this.dataList.add(dataList.get(i));
                notifyItemInserted(getItemCount() - 1);
            } else if (proceed) {
                this.dataList.remove(position);
                notifyItemRemoved(position);
                this.dataList.add(dataList.get(i));
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    /**
     * A linear scan by id that returns the first match, or -1 when the id is absent.
     */
    private int findPosition(AgentsItem item) {
        for (int i = 0; i < dataList.size(); i++) {
            if (item.getId() == dataList.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_agents, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AgentsItem item = dataList.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final CircleImageView imgAvatar;
        private final TextView tvName;
        private final TextView tvEmail;
        private final ImageView imgIndicator;

        Holder(View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.img_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvEmail = itemView.findViewById(R.id.tv_email);
            imgIndicator = itemView.findViewById(R.id.imgIndicator);
        }

        void bind(AgentsItem item) {
            ImageManager.renderAvatar(item.getAvatarUrl(), imgAvatar, true);
            tvName.setText(item.getName());
            tvEmail.setText(item.getEmail());
            setAvailableStatus(item.isIsAvailable());
        }

        private void setAvailableStatus(boolean available) {
            int color;
            int tintColor;
            // Available agents get the primary color with tint value 0; unavailable ones get gray
            // with tint value 1. The avatar border and indicator share the same color.
            if (available) {
                color = R.color.colorPrimary;
                tintColor = 0;
            } else {
                color = R.color.colorGray;
                tintColor = 1;
            }

            imgAvatar.setBorderColor(ContextCompat.getColor(itemView.getContext(), color));
            imgIndicator.setColorFilter(ContextCompat.getColor(itemView.getContext(), color), PorterDuff.Mode.SRC_IN);
            imgIndicator.setImageTintList(ColorStateList.valueOf(tintColor));
        }
    }
}
