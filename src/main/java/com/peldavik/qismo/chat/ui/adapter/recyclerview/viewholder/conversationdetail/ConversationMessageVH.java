/*
 * Shows a plain conversation-detail row: sender avatar, name, date and time, and a one-line
 * rendering of the comment chosen by its type. bind sets the bubble colour from isCustomer, then
 * generateMessage picks the text. Rich types such as carousel, buttons and card become fixed
 * labels, and text becomes the message itself. Location, audio, video, image and file become
 * underlined, clickable labels built by gotoLonk. Tapping one of those labels reports the comment
 * and the resolved type to the adapter's listener.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.MessageFileUtils;
import com.lordera.agent.util.text.ClickableTextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationDetailsAdapter;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

public class ConversationMessageVH extends ConversationDetailsAdapter.ConversationVH {

    /**
     * One span builder is shared by every clickable label this holder renders.
     */
    private final ClickableTextUtils clickableText;
    private final ImageView ivSender;
    private final TextView tvConversationName;
    private final TextView tvViewLastMessage;
    private final TextView tvDateTime;
    private PeldavikComment commentsItem;
    private final ConversationDetailsAdapter.OnItemClickListener listener;
    private final String customerId;

    public ConversationMessageVH(View itemView, String customerId, ConversationDetailsAdapter.OnItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        this.customerId = customerId;
        clickableText = new ClickableTextUtils();
        ivSender = itemView.findViewById(R.id.iv_sender);
        tvConversationName = itemView.findViewById(R.id.tv_name_sender);
        tvViewLastMessage = itemView.findViewById(R.id.tv_conversations);
        tvDateTime = itemView.findViewById(R.id.tv_date_time);
    }

    @Override
    public void bind(PeldavikComment commentsItem) {
        this.commentsItem = commentsItem;
        tvViewLastMessage.setBackground(ContextCompat.getDrawable(itemView.getContext(), isCustomer(commentsItem) ? R.drawable.rounded_conversation_white : R.drawable.rounded_conversation_gray));
        ImageManager.renderAvatar(commentsItem.getSenderAvatar(), ivSender, true);
        tvConversationName.setText(commentsItem.getSender());
        tvDateTime.setText(MulticahnnelDateUtils.getLastMessageTimestamp(commentsItem.getTime(), false)+"   "+MulticahnnelDateUtils.getTimeStringFromDate(commentsItem.getTime()));
        generateMessage(commentsItem);
    }

    /**
     * False only when the sender email differs from customerId, userExtras is present without a
     * customer flag or "customer" type, and either the extras action is "bot_reply" or the type is
     * "agent" or "admin". For example, userExtras {"type":"agent"} gives a gray bubble, while null
     * userExtras always gives white.
     */
    private boolean isCustomer(final PeldavikComment commentsItem){
        return commentsItem.getSenderEmail().equals(customerId) ||
                (commentsItem.getUserExtras() != null &&( commentsItem.getUserExtras().optBoolean("is_customer") || commentsItem.getUserExtras().optString("type").equals("customer"))) ||
                (commentsItem.getUserExtras() == null || (!commentsItem.getExtras().optString("action").equals("bot_reply") && !commentsItem.getUserExtras().optString("type").equals("agent") && !commentsItem.getUserExtras().optString("type").equals("admin")));
    }

    /**
     * FILE is split further: audio files, as judged by MessageFileUtils.isAudioFile, are labelled
     * and reported as AUDIO, all others as FILE. TEXT and any type not listed fall through to
     * generateText.
     */
    private void generateMessage(PeldavikComment comment) {

        String commentText;
        switch (comment.getType()) {
            case CAROUSEL:
            case BUTTONS:
            case CARD:
                generateTextOnly("Sent a", comment.getType());
                break;
            case LOCATION:
                commentText = "Sent a location";
                gotoLonk(commentText, PeldavikComment.Type.LOCATION, comment);
                break;
            case AUDIO:
                commentText = "Sent an audio";
                gotoLonk(commentText, PeldavikComment.Type.AUDIO, comment);
                break;
            case VIDEO:
                commentText = "Sent a video";
                gotoLonk(commentText, PeldavikComment.Type.VIDEO, comment);
                break;
            case IMAGE:
                commentText = "Sent an image";
                gotoLonk(commentText, PeldavikComment.Type.IMAGE, comment);
                break;
            case FILE:
                PeldavikComment.Type typeFile;
                if (MessageFileUtils.isAudioFile(comment.getMessage())) {
                    commentText = "Sent an audio";
                    typeFile = PeldavikComment.Type.AUDIO;
                } else {
                    commentText = "Sent a document";
                    typeFile = PeldavikComment.Type.FILE;
                }
                gotoLonk(commentText, typeFile, comment);
                break;
            case TEXT:
            default:
                generateText(comment);
                break;
        }

    }

    private void generateText(PeldavikComment comment) {
        // Stickers arrive as message text, so they are detected here and replaced by a label
        // instead of raw markup.
        if (MessageFileUtils.isSticker(comment.getMessage())) {
            tvViewLastMessage.setText("Sent a sticker");
        } else {
            tvViewLastMessage.setText(comment.getMessage());
        }
    }

    /**
     * Appends a type-specific noun to the prefix; CAROUSEL gives "Sent a carousel text". Any other
     * type leaves the bare prefix.
     */
    private void generateTextOnly(String commmentText, PeldavikComment.Type type) {
        switch (type) {
            case CAROUSEL:
                commmentText += " carousel text";
                break;
            case CARD:
                commmentText += " predefined message";
                break;
            case BUTTONS:
                commmentText += " button text";
                break;
            default:
                break;
        }

        tvViewLastMessage.setText(commmentText);
    }

    /**
     * The span covers the whole label, is coloured with colorPrimary and underlined on
     * tvViewLastMessage. The click lambda captures this comment and type, so a later rebind does
     * not change what an earlier span reports.
     */
    private void gotoLonk(String text, PeldavikComment.Type type, PeldavikComment comment) {
        clickableText.textToSpan(text)
                .setAction(() -> {
                    listener.onClick(comment, type);
                })
                .spanLength(0, text.length())
                .spanColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary)).viewTarget(tvViewLastMessage)
                .setUnderscore()
                .create();
    }
}
