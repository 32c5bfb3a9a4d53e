/*
 * Shows a plain text message in the shared text view of the base holder.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.view.View;

import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

public class TextMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {

    public TextMessageViewHolder(View v, String emailAccount, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener, List<PeldavikComment> selectedComments) {
        super(v, emailAccount, onItemClickListener, onItemLongClickListener, selectedComments);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        // The raw message passes through generateSessionReply, which also receives the text view
        // and the bubble, so its styling of those views happens before futureSetText sets the
        // result.
        CharSequence message = generateSessionReply(mTextChat, mChatFrom, peldavikComment.getMessage());
        futureSetText(message, mTextChat);
    }
}
