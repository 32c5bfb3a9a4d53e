/*
 * Binds one channel row in a bulk-resolve list: it shows the channel name, enables or greys out
 * the resolve button depending on whether the channel has any rooms, and passes button taps to the
 * adapter's listener with the bound channel id. The constructor wires the click handler once, and
 * bind must run before any tap, because onClick reads the listener and channelId that bind sets.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.resolvewa;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.data.model.bulkresolvewa.DataItem;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.BulkResolveWaAdapter;

public class BulkResolveWaHolder extends BulkResolveWaAdapter.ViewHolder
        implements View.OnClickListener {

    private BulkResolveWaAdapter.ListBulkWaListener listener;
    private TextView tvTitle, btnResolve;

    /**
     * Holds the channel of the latest bind; since holders are reused across rows, a tap always
     * reports the channel bound most recently.
     */
    private int channelId = 0;
    public BulkResolveWaHolder(View itemView) {
        super(itemView);

        tvTitle = itemView.findViewById(R.id.tv_title);

        btnResolve = itemView.findViewById(R.id.btn_resolve);

        btnResolve.setOnClickListener(this);
    }

    @Override
    public void bind(DataItem item, Context context,
                     BulkResolveWaAdapter.ListBulkWaListener listener) {
        super.bind(item, context, listener);
        channelId = item.getChannelId();
        this.listener = listener;

        String channelName = item.getChannelName();
        // A null or empty name falls back to the "WhatsApp" label; equalsIgnoreCase("") matches
        // only the empty string.
        if (channelName == null || channelName.equalsIgnoreCase("")){
            channelName = "WhatsApp";
        }
        tvTitle.setText(channelName);

        // A room count of zero or less disables the button so it can't reach onClick, and greys
        // its text to match.
        if (item.getTotalRooms()>0){
            btnResolve.setEnabled(true);
            btnResolve.setActivated(true);
            btnResolve.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }else {
            btnResolve.setEnabled(false);
            btnResolve.setActivated(false);
            btnResolve.setTextColor(Color.parseColor("#CECECE"));
        }
    }

    @Override
    public void onClick(View v) {
        listener.onListClick(channelId);
    }
}
