/*
 * Displays a system event as a single line in the shared text view: the event time formatted by
 * the date utility, then " - ", then the event message. For a message "Chat resolved" the line
 * reads as the formatted time followed by " - Chat resolved".
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.view.View;

import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

public class SystemEvent extends ChatMessageAdapter.MessageViewHolder {
    public SystemEvent(View view, String emailAccount, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener, List<PeldavikComment> selectedComments) {
        super(view, emailAccount, itemClickListener, itemLongClickListener, selectedComments);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        futureSetText(MulticahnnelDateUtils.getTimeStringFromDate(peldavikComment.getTime()) + " - " + peldavikComment.getMessage(), mTextChat);
    }
}
