/*
 * Shows a conversation-detail row for a message that replies to another one: sender avatar, name,
 * date and time, the message text, and a quoted preview of the replied-to message. bind fills the
 * common fields, parses the comment's extra payload as JSON and hands it to initView. initView
 * picks textReply or fileReply from the replied_comment_type field. Both paths run the replied
 * message through getFileName and isVideo to decide whether the preview shows quoted text or a
 * short image, video or document label. The reply bubble's background depends on whether the
 * sender email equals the customerId given at construction.
 */
package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.conversationdetail;

import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationDetailsAdapter;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessageReplyVH extends ConversationDetailsAdapter.ConversationVH {

    private final ImageView ivSender;
    private final TextView tvConversationName;
    private final TextView tvViewLastMessage;
    private final TextView tvDateTime;

    private final TextView mTextRepliedUser;
    private final TextView mTextRepliedMessage;
    private final View containerReply;

    private PeldavikComment commentsItem;
    private final String customerId;


    public ConversationMessageReplyVH(View itemView, String  customerId) {
        super(itemView);
        this.customerId = customerId;
        ivSender = itemView.findViewById(R.id.iv_sender);
        tvConversationName = itemView.findViewById(R.id.tv_name_sender);
        tvViewLastMessage = itemView.findViewById(R.id.tv_conversations);
        tvDateTime = itemView.findViewById(R.id.tv_date_time);

        mTextRepliedUser = itemView.findViewById(R.id.tv_replied_username);
        mTextRepliedMessage = itemView.findViewById(R.id.tv_replied_message);
        containerReply = itemView.findViewById(R.id.container_reply);
    }

    @Override
    public void bind(PeldavikComment commentsItem) {
        this.commentsItem = commentsItem;
        // White background when the sender email equals customerId, gray otherwise; a null sender
        // email would throw here.
        containerReply.setBackground(ContextCompat.getDrawable(itemView.getContext(), commentsItem.getSenderEmail().equals(customerId) ? R.drawable.rounded_conversation_white : R.drawable.rounded_conversation_gray));
        ImageManager.renderAvatar(commentsItem.getSenderAvatar(), ivSender, true);
        tvConversationName.setText(commentsItem.getSender());
        tvDateTime.setText(MulticahnnelDateUtils.getLastMessageTimestamp(commentsItem.getTime(), false)+"   "+MulticahnnelDateUtils.getTimeStringFromDate(commentsItem.getTime()));
        // If the extra payload is not valid JSON, the exception is only printed and initView is
        // skipped. The message text and reply preview then keep whatever this recycled holder
        // showed before.
        try {
            initView(commentsItem, new JSONObject(commentsItem.getExtraPayload()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initView(PeldavikComment comment, JSONObject replyData) {
        tvViewLastMessage.setText(comment.getMessage());
        tvViewLastMessage.setVisibility(View.VISIBLE);
        mTextRepliedMessage.setVisibility(View.VISIBLE);
        // optString returns an empty string for a missing key, so a payload without
        // replied_comment_type also takes the text path.
        if (!replyData.optString("replied_comment_type").equals("file_attachment")) {
            textReply(comment, replyData);
        } else {
            fileReply(comment, replyData);
        }
    }

    private void textReply(PeldavikComment comment, JSONObject replyData) {
        // Even on the text path the quoted message may carry a file or sticker marker, so its file
        // name decides between quoting the text and showing a media label.
        String fileName = getFileName(replyData.optString("replied_comment_message"));
        boolean image = PeldavikFileUtil.isImage(fileName);
        boolean video = isVideo(fileName);
        if (!image && !video) {
            String textBack = replyData.optString("replied_comment_message");
            // optLong yields 0 when replied_comment_id is absent, so an empty quote with no id is
            // treated as a deleted message and the quoted user's name is hidden.
            if (textBack.isEmpty() && replyData.optLong("replied_comment_id") == 0) {
                mTextRepliedMessage.setText("Message has been deleted");
                mTextRepliedUser.setVisibility(View.GONE);
            } else {
                mTextRepliedMessage.setMaxLines(3);
                mTextRepliedMessage.setText("Message has been deleted");
                // With no file marker, the quote is cut before the previous-session notice; if
                // that notice is absent, indexOf gives -1 and removeSessionReply returns the text
                // whole. A file that is neither image nor video shows "Sent a document".
                mTextRepliedMessage.setText(fileName.isEmpty()
                        ? removeSessionReply(textBack, textBack.indexOf("This message was sent on previous session by"))
                        : "Sent a document");
                mTextRepliedUser.setText(replyData.optString("replied_comment_sender_username"));
                mTextRepliedUser.setVisibility(View.VISIBLE);
            }
        } else {
            mTextRepliedUser.setText(replyData.optString("replied_comment_sender_username"));
            mTextRepliedUser.setVisibility(View.VISIBLE);
            mTextRepliedMessage.setMaxLines(1);
            mTextRepliedMessage.setText(image ? "Sent an image" : "Sent an video");
        }
    }

    private void fileReply(PeldavikComment comment, JSONObject replyData) {
        // The preview only uses the replied message's file name, not this payload URL, to choose
        // between the image, video and document labels.
        JSONObject payload = replyData.optJSONObject("replied_comment_payload");
        String url = payload.optString("url");
        String fileName = getFileName(replyData.optString("replied_comment_message"));
        boolean image = PeldavikFileUtil.isImage(fileName);
        boolean video = isVideo(fileName);
        mTextRepliedUser.setText(replyData.optString("replied_comment_sender_username"));
        mTextRepliedUser.setVisibility(View.VISIBLE);
        mTextRepliedMessage.setMaxLines(1);
        if(image || video) mTextRepliedMessage.setText(image ? "Sent an image" : "Sent an video");
        else mTextRepliedMessage.setText("Sent a document");
    }
    /**
     * Returns the text between the last '/' before the closing marker and the marker itself,
     * preferring "[/file]" over "[/sticker]". For "[file]dir/report.pdf[/file]" this yields
     * "report.pdf". With no '/' before the marker the result starts at index 0, and with no marker
     * it is empty.
     */
    private String getFileName(String message) {
        if (message == null) return "";
        int ext = message.lastIndexOf("[/file]");
        if (ext == -1) ext = message.lastIndexOf("[/sticker]");
        if (ext > -1) {
            int separator = message.lastIndexOf('/', ext);
            return message.substring(separator + 1, ext);
        }
        return "";
    }

    /**
     * Keeps the text before index markerIndex and strips CR and LF. A negative index returns str
     * unchanged.
     */
    public  CharSequence removeSessionReply(String str, int markerIndex) {
        if (markerIndex > -1)
            return str.substring(0, markerIndex).replaceAll("(\r\n|\n)", "");
        return str;
    }
    /**
     * Takes the text after the first ']' up to the last "[/file]" and trims it, so "[file] a.pdf
     * [/file]" gives "a.pdf". Without "[/file]", end is -1 and substring throws.
     */
    public static String getFileAttachment(String rawText) {
        int start = rawText.indexOf("]") + 1;
        int end = rawText.lastIndexOf("[/file]");
        return rawText.substring(start, end).trim();
    }

    /**
     * Maps the extension from PeldavikFileUtil.getExtension to a MIME type through Android's
     * MimeTypeMap. For example, "mp4" maps to "video/mp4" and counts as video. Unknown extensions
     * give null, which returns false.
     */
    public boolean isVideo(String fileName) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension(PeldavikFileUtil.getExtension(fileName));
        if (mimeType == null) return false;
        return mimeType.contains("video");
    }

}
