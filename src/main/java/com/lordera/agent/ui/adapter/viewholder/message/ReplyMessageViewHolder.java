/*
 * Renders a chat message that quotes another message, and bind chooses one of three layouts: a
 * session reply read from the comment's extra payload, an Instagram post or story reference, or an
 * ordinary reply. For ordinary replies, setJsonObj parses the extra payload into obj and url, and
 * initView then reads those fields to show the quoted image, a file icon, the quoted text or a
 * deleted notice. Images come from the local copy when MessageFileUtils resolves one, and
 * otherwise from a server address. The stored comment drives the tap handler, and
 * killThreadProcess detaches the file utils along with the base holder's own work.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.handler.RepliedJsonParsingHandler;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnReplyItemClickListener;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {

    private final OnReplyItemClickListener replyItemClickListener;
    private final MessageFileUtils utils;
    private final AppCompatTextView mTextRepliedUser;
    private final AppCompatTextView mTextRepliedMessage;
    private final ImageView mImageRepliedImage;
    private final View line;
    private final View containerReply;
    private final ViewGroup mLayoutReply;
    /**
     * obj and url outlive each bind: setJsonObj replaces obj, and replaces url only on a
     * successful parse, so a null payload leaves the url from the previous bind.
     */
    private JSONObject obj;
    /**
     * Starts empty so that showServerImage without arguments can tell no url was parsed and derive
     * one from the quoted message text.
     */
    private String url = "";
    private final RepliedJsonParsingHandler repliedJsonHandler = new RepliedJsonParsingHandler();
    private PeldavikComment peldavikComment;

    public ReplyMessageViewHolder(View v, String emailAccount, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener,
                                  OnReplyItemClickListener onReplyItemClickListener, List<PeldavikComment> selectedComments) {
        super(v, emailAccount, onItemClickListener, onItemLongClickListener, selectedComments);
        this.replyItemClickListener = onReplyItemClickListener;
        utils = new MessageFileUtils();
        obj = new JSONObject();
        mTextRepliedUser = v.findViewById(R.id.tv_replied_username);
        mTextRepliedMessage = v.findViewById(R.id.tv_replied_message);
        mImageRepliedImage = v.findViewById(R.id.iv_replied_image);
        mLayoutReply = v.findViewById(R.id.layout_reply);
        line = v.findViewById(R.id.line_reply);
        containerReply = v.findViewById(R.id.container_reply);
        listener();
    }

    /**
     * A tap toggles selection while messages are being selected. An Instagram post or story opens
     * its attachment link in a Custom Tab. Anything else goes to the reply listener. peldavikComment
     * is assigned in bind, so this relies on bind having run first.
     */
    private void listener() {
        mLayoutReply.setOnClickListener(view -> {
            // While selection mode is on, the tap goes to the base item handler instead of opening
            // anything.
            if (isSlectedMessages())
                onItemClicked(view);
            else if (IgContentHandler.isNotValidOrPostType(peldavikComment.getExtras()) || IgContentHandler.isStoryType(peldavikComment.getExtras())) {
                // The link comes from the comment's trimmed message text through
                // IgContentHandler.getAttachment, and the Custom Tab shows the page title.
                new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                        .launchUrl(itemView.getContext(), Uri.parse(IgContentHandler.
                                getAttachment(peldavikComment.getMessage().trim())));
            } else {
                replyItemClickListener.onReplyItemClick(peldavikComment);
            }
        });
        // The holder itself handles long presses on the quoted area.
        mLayoutReply.setOnLongClickListener(this);
    }

    /**
     * Stores the comment first because the click handler and the image helpers read the field.
     * Each branch sets the visibility of the quoted-area views explicitly, because a recycled
     * holder keeps whatever the previous bind left.
     */
    @Override
    public void bind(PeldavikComment peldavikComment) {
        this.peldavikComment = peldavikComment;
        if (RepliedJsonParsingHandler.isSessionReply(peldavikComment.getExtraPayload())) {
            // The session layout is applied inside the payload callback, so the views change only
            // once getPayload delivers the parsed map.
            utils.getPayload(peldavikComment.getExtraPayload(), payloadMap -> {
                containerReply.setBackgroundTintList(
                        ContextCompat.getColorStateList(itemView.getContext(), R.color.session_reply));
                mImageRepliedImage.setColorFilter(null);
                // Session replies hide the divider and the quoted text, and show the file name in
                // the username slot next to a file icon.
                line.setVisibility(View.GONE);
                mTextRepliedMessage.setVisibility(View.GONE);
                mTextChat.setVisibility(View.VISIBLE);
                mTextRepliedUser.setVisibility(View.VISIBLE);
                // The caption from the payload goes through generateSessionReply, which also
                // receives the text view and the bubble, before it is shown as the main text.
                CharSequence message = generateSessionReply(mTextChat, mChatFrom, payloadMap.get("caption"));
                futureSetText(message, mTextChat);
                String file_name = payloadMap.get("file_name");
                // A file_name that is present but empty is replaced by the name MessageFileUtils
                // derives from the comment. A missing file_name stays null.
                if (file_name != null && file_name.isEmpty()) {
                    file_name = utils.getFileName(this.peldavikComment);
                }
                futureSetText(file_name, mTextRepliedUser);
                DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
                // Builds the same 40 dp square with 2 dp top, bottom and left margins as
                // attachmentSize. At density 2.0 that is 80 px with 4 px margins.
                int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, displayMetrics));
                int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.setMargins(margin, margin, 0, margin);
                mImageRepliedImage.setLayoutParams(lp);
                setIconFile(mImageRepliedImage);
            });
        } else {
            // Non-session replies restore the default text and link colours and clear the bubble
            // and container tints that a session bind may have applied.
            mTextChat.setTextColor(defaultTextColor);
            mTextChat.setLinkTextColor(defaultTextColor);
            mChatFrom.setBackgroundTintList(null);
            containerReply.setBackgroundTintList(null);

            // Instagram post or story references show an icon and the extras message instead of a
            // quoted comment.
            if (IgContentHandler.isNotValidOrPostType(this.peldavikComment.getExtras())
                    || IgContentHandler.isStoryType(this.peldavikComment.getExtras())) {
                attachmentSize();
                line.setVisibility(View.GONE);
                mImageRepliedImage.setVisibility(View.VISIBLE);
                mTextRepliedMessage.setVisibility(View.GONE);
                mTextRepliedUser.setVisibility(View.VISIBLE);
                String message = peldavikComment.getExtras().optString("message");
                // An extras message containing "expired" is parsed as HTML and shown next to a red
                // close icon. Any other message is shown as plain text next to the Instagram icon.
                if (message.contains("expired")) {
                    mImageRepliedImage.setImageResource(R.drawable.ic_circle_close);
                    mImageRepliedImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.red));
                    futureSetText(Html.fromHtml(message), mTextRepliedUser);
                } else {
                    mImageRepliedImage.setImageResource(R.drawable.ic_ig_no_bg);
                    mImageRepliedImage.setColorFilter(null);
                    futureSetText(message, mTextRepliedUser);
                }
                // The caption arrives through a callback, and an empty or missing caption hides
                // the main text.
                utils.getPayload(peldavikComment.getExtraPayload(), payloadMap -> {
                    String caption = payloadMap.get("caption");
                    if (caption != null && !caption.isEmpty()) {
                        mTextChat.setVisibility(View.VISIBLE);
                        futureSetText(caption, mTextChat);
                    } else {
                        mTextChat.setVisibility(View.GONE);
                    }
                });

            } else {
                // For an ordinary reply, the comment's own message is the main text and the quoted
                // message is worked out from the extra payload, so setJsonObj must run before
                // initView.
                line.setVisibility(View.VISIBLE);
                mTextRepliedMessage.setVisibility(View.VISIBLE);
                mTextChat.setVisibility(View.VISIBLE);
                mImageRepliedImage.setColorFilter(null);
                CharSequence message = peldavikComment.getMessage();
                futureSetText(message, mTextChat);
                setJsonObj(peldavikComment);
                initView(peldavikComment);
            }
        }
    }

    /**
     * Picks one of four layouts for the quoted message: an image attachment from the payload's
     * file url, an image or sticker named inside the quoted text, a non-image file attachment, or
     * plain text. The attachment name is the part of url after its last slash, so an empty url
     * yields an empty name and a url without slashes is used whole.
     */
    private void initView(PeldavikComment message) {

        // The type check reads obj, which setJsonObj filled during this bind.
        boolean isFileAttachment = repliedJsonHandler
                .getRepliedMessageType(obj).equals("file_attachment");
        String attachmentFileName = url.substring(url.lastIndexOf("/") + 1);
        boolean isImage = isImageExtension(attachmentFileName);

        String repliedMessageUserName = repliedJsonHandler.getRepliedMessageUserName(obj);
        futureSetText(repliedMessageUserName, mTextRepliedUser);
        mTextRepliedUser.setVisibility(View.VISIBLE);
        // Images get a 40 dp thumbnail with a 4 dp left margin, and the file name is limited to
        // one line.
        if (isFileAttachment && isImage) {
            futureSetText(attachmentFileName, mTextRepliedMessage);
            mTextRepliedMessage.setMaxLines(1);
            mImageRepliedImage.setColorFilter(null);
            setImageSize();
            // Prefers the locally stored copy and falls back to the server url when fileToUri
            // yields null or fails.
            utils.fileToUri(message.getId(), throwable -> {
                    showServerImage(url);
                }, uri -> {
                    if (uri != null) {
                        showLocalImage(uri);
                    } else {
                        showServerImage(url);
                    }
                }
            );
        } else {
            // This branch is used when the payload is not an image attachment but the quoted text
            // wraps an image file in file or sticker tags.
            if (checkImageMessage()) {
                futureSetText(getFileImageName(), mTextRepliedMessage);
                mTextRepliedMessage.setMaxLines(1);
                mImageRepliedImage.setColorFilter(null);
                setImageSize();
                utils.fileToUri(message.getId(), throwable -> {
                    // The no-argument form falls back to a url parsed from the quoted text when
                    // the payload carried no file url.
                    showServerImage();
                }, uri -> {
                    if (uri != null) {
                        showLocalImage(uri);
                    } else {
                        showServerImage();
                    }
                });
            } else if (isFileAttachment && !isImage) {
                futureSetText(attachmentFileName, mTextRepliedMessage);
                mTextRepliedMessage.setMaxLines(1);
                attachmentSize();
                setIconFile(mImageRepliedImage);
            } else {
                String messageTxt = repliedJsonHandler.getRepliedMessageText(obj);
                // Empty text together with a quoted id of 0 is treated as a deleted message, and
                // the username is hidden.
                if (messageTxt.isEmpty() && repliedJsonHandler.getRepliedMessageId(obj) == 0L) {
                    mTextRepliedMessage.setText("Message has been deleted");
                    mTextRepliedUser.setVisibility(View.GONE);
                } else {
                    // The previous-session notice is cut off before the quoted text is shown.
                    CharSequence messageText = removeSessionReply(messageTxt);
                    futureSetText(messageText, mTextRepliedMessage);
                }
                // Text replies have no thumbnail, so the image view is hidden.
                mImageRepliedImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sizes the icon to a 40 dp square with 2 dp margins on top, bottom and left and none on the
     * right, converted to pixels for the current density.
     */
    private void attachmentSize() {
        DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, displayMetrics));
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.setMargins(margin, margin, 0, margin);
        mImageRepliedImage.setLayoutParams(lp);
    }

    /**
     * Works like attachmentSize but with a 4 dp left margin. At density 3.0 that is a 120 px
     * square, 12 px on the left and 6 px on top and bottom.
     */
    private void setImageSize() {
        DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, displayMetrics));
        int marginLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, displayMetrics));
        int marginTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.setMargins(marginLeft, marginTop, 0, marginTop);
        mImageRepliedImage.setLayoutParams(lp);
    }


    private boolean isImageExtension(String file) {
        return PeldavikFileUtil.isImage(file);
    }


    private String getExtension(String file) {
        return PeldavikFileUtil.getExtension(file);
    }


    /**
     * Finds the last closing file tag, or the last closing sticker tag when there is no file tag.
     * It then takes the text between the last slash before that tag and the tag itself as the file
     * name. For "[file]dir/a.png[/file]" the tag is at index 15 and the slash at 9, so the name is
     * "a.png", and the check passes when PeldavikFileUtil.isImage accepts that name.
     */
    private boolean checkImageMessage() {
        String content = obj.optString("replied_comment_message");
        int start = content.trim().lastIndexOf("[/file]");
        if (start == -1) start = content.trim().lastIndexOf("[/sticker]");
        String filename = "";
        boolean isImage = false;
        if (start != -1) {
            int startFilename = content.lastIndexOf('/', start);
            filename = content.substring(startFilename + 1, start);
            isImage = isImageExtension(filename);
        }
        return start != -1 && isImage;
    }

    /**
     * Extracts the same name as checkImageMessage, and returns an empty string when there is no
     * closing tag.
     */
    private String getFileImageName() {
        String content = obj.optString("replied_comment_message");
        int start = content.trim().lastIndexOf("[/file]");
        if (start == -1) start = content.trim().lastIndexOf("[/sticker]");
        String filename = "";
        if (start != -1) {
            int startFilename = content.lastIndexOf('/', start);
            filename = content.substring(startFilename + 1, start);
        }
        return filename;
    }

    private void showLocalImage(Uri uri) {
        ImageManager.renderIcon(uri.getPath(), mImageRepliedImage, peldavikComment.getUniqueId());
        mImageRepliedImage.setVisibility(View.VISIBLE);
    }

    private void showServerImage() {
        // Parses the quoted text only when setJsonObj set no file url. The derived url stays in
        // the field for later calls.
        if (url.equals("")) {
            url = getFileAttachmentUrl();
        }
        ImageManager.renderIcon(url, mImageRepliedImage, peldavikComment.getUniqueId());
        mImageRepliedImage.setVisibility(View.VISIBLE);
    }

    private void showServerImage(String serverUrl) {
        ImageManager.renderIcon(serverUrl, mImageRepliedImage, peldavikComment.getUniqueId());
        mImageRepliedImage.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the text from two characters after the first ']' up to the closing file or sticker
     * tag, trimmed. For "[file] dir/a.png [/file]" the first ']' is at index 5 and the tag at 17,
     * so the result is "dir/a.png".
     */
    private String getFileAttachmentUrl() {
        String content = obj.optString("replied_comment_message");
        int start = content.trim().lastIndexOf("[/file]");
        if (start == -1) start = content.trim().lastIndexOf("[/sticker]");
        int startUrl = content.indexOf(']');
        return content.substring(startUrl + 2, start).trim();
    }

    private void setJsonObj(PeldavikComment message) {
        String extra = message.getExtraPayload();
        // Malformed JSON resets both obj and url after printing the stack trace, so initView sees
        // an empty payload.
        if (extra != null) {
            try {
                obj = new JSONObject(extra);
                url = repliedJsonHandler.getUrlFile(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                obj = new JSONObject();
                url = "";
            }
        } else {
            obj = new JSONObject();
        }
    }

    /**
     * Shows the generic attachment icon tinted with the message colour. It always makes
     * mImageRepliedImage visible, whichever view was passed in.
     */
    private void setIconFile(ImageView mImage) {
        mImage.setImageResource(R.drawable.ic_att_file);
        mImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.color_message), PorterDuff.Mode.SRC_IN);
        mImageRepliedImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void killThreadProcess() {
        super.killThreadProcess();
        // Also detaches the MessageFileUtils instance used for the payload and uri lookups.
        utils.onDetach();
    }

    // Cuts off the previous-session notice and joins the remaining lines
    private CharSequence removeSessionReply(String messageText) {
        // Null or empty text is returned unchanged, and so is text without the notice. When the
        // notice is present, everything from it onward is dropped and the line breaks are removed,
        // so "Hi\nthere\nThis message was sent on previous session by X" becomes "Hithere".
        if (messageText != null && !messageText.isEmpty()) {
            String endToCut = "This message was sent on previous session by";
            int endIndex = messageText.indexOf(endToCut);
            if (endIndex > -1) {
                String res = messageText.substring(0, endIndex);
                messageText = res.replaceAll("(\r\n|\n)", "");
            }
        }
        return messageText;
    }
}
