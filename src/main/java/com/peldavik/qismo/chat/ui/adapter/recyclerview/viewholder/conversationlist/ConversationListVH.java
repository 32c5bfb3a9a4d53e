/*
 * Shows one row of the customer room list: a platform or badge icon, the room name passed in by
 * the adapter, the last comment text, and the last customer timestamp split into a date and a
 * time. bind stores the room so the row click listener, set once in the constructor, can report
 * its contact id and numeric room id.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationlist;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationListAdapter;

import java.util.Date;

public class ConversationListVH extends ConversationListAdapter.ViewHolder {

    private final ImageView imagePlatform;
    private final TextView tvConversationName;
    private final TextView tvViewLastMessage;
    private final TextView tvDate;
    private final TextView tvTime;

    /**
     * Written by bind and read by the click listener; a click before the first bind would find it
     * null.
     */
    private CustomerRoom customerRoom;

    private final String badge ;

    public ConversationListVH(View itemView, final ConversationListAdapter.OnItemClickListener listener, final String badge) {
        super(itemView);
        this.badge = badge;

        imagePlatform = itemView.findViewById(R.id.imagePlatform);
        tvConversationName = itemView.findViewById(R.id.textConversationName);
        tvViewLastMessage = itemView.findViewById(R.id.textViewLastMessage);
        tvDate = itemView.findViewById(R.id.textDate);
        tvTime = itemView.findViewById(R.id.textTime);

        // The room id is stored as a string and parsed here; a non-numeric id throws
        // NumberFormatException on click.
        itemView.setOnClickListener(v -> listener.onClick(customerRoom.getContactId(), Integer.parseInt(customerRoom.getRoomId())));

    }

    @Override
    public void bind(CustomerRoom customerRoom, String roomName) {
        this.customerRoom = customerRoom;

        // A remote badge is used only when it is a non-empty http(s) address without "svg" in any
        // case. Otherwise the icon comes from the room's source platform.
        if (badge != null && !badge.isEmpty() && badge.startsWith("http") && !badge.toLowerCase().contains("svg"))
            ImageManager.renderRoomBadge(badge, imagePlatform);
        else
            ImageManager.setImagePlatform(customerRoom.getSource(), imagePlatform);

        tvConversationName.setText(roomName);
        tvViewLastMessage.setText(customerRoom.getLastCommentText());

        // getDataTime returns "" when the timestamp cannot be parsed, and then the date and time
        // views keep their previous text. A non-empty result is split at its first comma, so it
        // must contain one or substring throws.
        String dataTime = getDataTime(customerRoom.getLastCustomerTimestamp()).trim();
        if(!dataTime.isEmpty()){
            int indexDate = dataTime.indexOf(',');
            String date = dataTime.substring(0, indexDate);
            String time = dataTime.substring(indexDate + 1);
            tvDate.setText(date);
            tvTime.setText(time);
        }
    }

    /**
     * Chooses the format by age: today's messages, yesterday's, and anything older each use their
     * own MulticahnnelDateUtils formatter.
     */
    private String getDataTime(String lastMessageTimestamp){
        Date messageDate = MulticahnnelDateUtils.getDateTimeMultichannel(lastMessageTimestamp);
        if (messageDate == null) {
            return "";
        }

        if (DateUtils.isToday(messageDate.getTime())) {
            return MulticahnnelDateUtils.getTodayTimeline(messageDate);
        } else if (MulticahnnelDateUtils.isYesterday(messageDate)) {
            return MulticahnnelDateUtils.getDayStringFromDateTimeline(messageDate);
        } else {
            return MulticahnnelDateUtils.getDateStringMulhichanelFromDate(messageDate);
        }
    }


}
