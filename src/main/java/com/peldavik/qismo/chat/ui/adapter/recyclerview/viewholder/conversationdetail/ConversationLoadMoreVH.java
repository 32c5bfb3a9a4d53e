/*
 * Holds the "load more" row of the conversation detail list; tapping its tvLoadMore view calls the
 * listener's onClickLoadMore and passes no item data.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail;

import android.view.View;

import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationDetailsAdapter;

public class ConversationLoadMoreVH extends ConversationDetailsAdapter.ConversationVH {

    public ConversationLoadMoreVH(View itemView, final ConversationDetailsAdapter.OnItemClickListener listener) {
        super(itemView);
        itemView.findViewById(R.id.tvLoadMore).setOnClickListener(v ->  listener.onClickLoadMore());
    }
}
