/*
 * Shows a sticker message by loading the sticker attachment that MessageFileUtils extracts from
 * the comment into a single image view, with no text set.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.signature.ObjectKey;
import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.util.MultichannelContextUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

public class StickerMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {

    private final ImageView mImageComment;
    private final MessageFileUtils utils;

    public StickerMessageViewHolder(View v, String emailAccount, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener, List<PeldavikComment> selectedComments) {
        super(v, emailAccount, onItemClickListener, onItemLongClickListener, selectedComments);
        mImageComment = v.findViewById(R.id.iv_chat_sticker);
        utils = new MessageFileUtils();
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        // Loads only while the view's context is still valid. The comment id is the cache
        // signature, so each message keeps its own cached image. The request is sized to a square
        // of the view's current width, centre-cropped and given high priority.
        if (MultichannelContextUtils.isValid(itemView.getContext()))
            ImageManager.load(itemView.getContext(), utils.getStickerAttachment(peldavikComment))
                    .signature(new ObjectKey(peldavikComment.getId()))
                    .override(mImageComment.getWidth())
                    .centerCrop()
                    .priority(Priority.HIGH)
                    .into(mImageComment);
    }

}
