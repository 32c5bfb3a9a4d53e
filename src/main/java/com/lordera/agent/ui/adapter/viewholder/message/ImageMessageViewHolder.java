/*
 * Renders an image or video chat message with its caption, a thumbnail and a download or resend
 * button, and shows transfer progress on that bubble. bind stores the comment, registers this
 * holder as its progress listener, and sets control visibility from the send state. It then reads
 * the file name, url and caption from the extra payload and asks for a local file uri, which
 * setBindView uses to choose how to draw the thumbnail. The click handlers are installed once and
 * read the shared fields peldavikComment, url, fileName and caption. downloadFile runs an RxJava
 * download and then swaps in the local file, and killThreadProcess cancels both subscriptions and
 * detaches the utils.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.ui.activity.ShowImageActivity;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.ui.dialog.CustomOpenFileDialog;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageMessageViewHolder extends ChatMessageAdapter.MessageViewHolder implements PeldavikComment.ProgressListener, PeldavikApi.ProgressListener {
    protected final AppCompatTextView mTextDownloadProgress;
    protected final ProgressBar mProgressImg;
    protected final ImageView mImageComment;
    protected final View btnDownloadOrUpload;
    private Subscription subscribeDownload;
    private Subscription subscriptionPreviewVideo;
    /**
     * An empty string means the url is not known yet. It is set from the payload, or filled lazily
     * from utils.getFileAttachment by the tap handler, generateMyMessage and showServerImage, so
     * every check compares against "".
     */
    protected String url = "";
    protected CharSequence caption = "";
    /**
     * Empty selects the download fallback, where both the name and the url are derived from the
     * comment through utils.
     */
    protected String fileName = "";

    protected final MessageFileUtils utils;
    protected PeldavikComment peldavikComment;
    protected final OnPermissionFileListener permissionFileListener;
    /**
     * True by default. setBubbleImage(false) switches the thumbnail to a video preview, keeps the
     * button after sending, and changes the failed-download dialog text.
     */
    private boolean isImage = true;

    /**
     * Adapter view type. The two redownload-after types replace the normal caption with the
     * redownload summary and restyle the bubble.
     */
    private final int type;

    public ImageMessageViewHolder(View itemView, String account, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener, List<PeldavikComment> selectedComments, OnPermissionFileListener permissionFileListener, int type) {
        super(itemView, account, itemClickListener, itemLongClickListener, selectedComments);
        this.type = type;
        this.permissionFileListener = permissionFileListener;
        utils = new MessageFileUtils();
        mImageComment = itemView.findViewById(R.id.iv_chat_comment);
        btnDownloadOrUpload = itemView.findViewById(R.id.iv_download_or_upload);
        mTextDownloadProgress = itemView.findViewById(R.id.tv_progress);
        mProgressImg = itemView.findViewById(R.id.pb_download);
        // Runs last, after every view field is assigned, because the handlers it installs refer to
        // those views.
        listener();
    }

    /**
     * Handlers are set once, in the constructor, and read the peldavikComment field when clicked.
     * They always act on the most recently bound comment, so bind must run before any tap.
     */
    protected void listener() {
        btnDownloadOrUpload.setOnClickListener(v -> {
            if(isSlectedMessages()){
                onItemClicked(v);
                return;
            }
            // A failed comment means this tap is a resend. The progress UI is reset to 0 and the
            // tap is passed to itemClickListener with the adapter position. Any other state starts
            // a download.
            if (peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
                //if resend click
                hideOrShowView(mProgressImg, View.VISIBLE);
                hideOrShowView(mTextDownloadProgress, View.VISIBLE);
                hideOrShowView(btnDownloadOrUpload, View.GONE);
                setProgress(0);
                itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
            } else {
                // Without file permission the tap only requests it, and the user has to tap again
                // once it is granted.
                if (!permissionFileListener.hasFilePermission()) {
                    permissionFileListener.requestFilePermission();
                } else {
                    // Story-type content is opened in a browser tab instead of being downloaded.
                    if (IgContentHandler.isStoryType(peldavikComment.getExtras())) {
                        openIgContent();
                    } else if (fileName.equals("")) {
                        downloadFile(peldavikComment, utils.getFileName(peldavikComment), utils.getFileAttachment(peldavikComment));
                    } else {
                        downloadFile(peldavikComment, fileName, url);
                    }
                }
            }
        });

        mImageComment.setOnClickListener(v -> {
            if(isSlectedMessages()){
                onItemClicked(v);
                return;
            }

            if (IgContentHandler.isStoryType(peldavikComment.getExtras())) {
                openIgContent();
                return;
            }
            // A recorded local path opens the viewer on that file. Without one, only the account's
            // own messages open the viewer with the remote url, and a tap on anyone else's
            // undownloaded image does nothing.
            if (PeldavikCore.getDataStore().getLocalPath(peldavikComment.getId()) != null) {
                Intent i = new Intent(itemView.getContext(), ShowImageActivity.class);
                i.putExtra("sender", peldavikComment.getSender());
                i.putExtra("image", PeldavikCore.getDataStore().getLocalPath(peldavikComment.getId()).getPath());
                i.putExtra("message", caption);
                itemView.getContext().startActivity(i);
            } else {
                if(peldavikComment.getSenderEmail().equals(emailAccount)) {
                    Intent i = new Intent(itemView.getContext(), ShowImageActivity.class);
                    i.putExtra("chatRoom", peldavikComment);
                    i.putExtra("sender", peldavikComment.getSender());
                    if (url.equals("")){
                        url = utils.getFileAttachment(peldavikComment);
                    }
                    i.putExtra("image_url", url);
                    i.putExtra("message", caption);
                    itemView.getContext().startActivity(i);
                }
            }
        });

        // Long presses on the thumbnail and on the button both go to this holder's own long-click
        // handling.
        mImageComment.setOnLongClickListener(this);
        btnDownloadOrUpload.setOnLongClickListener(this);
    }

    protected void setBubbleImage(boolean isImage){
        this.isImage = isImage;
    }

    @Override
    public void bind(PeldavikComment comment) {
        peldavikComment = comment;
        // Upload progress for this comment now arrives in onProgress and moves the progress bar on
        // this bubble.
        peldavikComment.setProgressListener(this);

        checkMessageState(peldavikComment);

        // Each bind overwrites fileName and url from the payload. For the redownload-after types
        // the caption is built from the extras, and for other types it comes from the payload
        // caption.
        utils.getPayload(comment.getExtraPayload(), payload -> {
            fileName = payload.get("file_name");
            url = payload.get("file_url");
            if(type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_AFTER_IMAGE || type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_AFTER_VIDEO){
                caption = getRedownloadCaption(peldavikComment.getExtras());
                setupRedownload(R.drawable.ic_redownload_alert, R.color.colorPrimary, R.color.color_message);
            }else {
                caption = generateSessionReply(mTextChat, null, payload.get("caption"));
            }
            // Both branches set visibility, so a reused view never keeps the caption state of an
            // earlier message.
            if (caption.equals("")) {
                mTextChat.setVisibility(View.GONE);
            } else {
                mTextChat.setText(caption);
                mTextChat.setVisibility(View.VISIBLE);
            }
        });

        // Errors are ignored. On success the uri, which may be null when there is no local copy,
        // decides how the thumbnail is drawn.
        utils.fileToUri(comment.getId(), throwable -> {

        }, uri -> setBindView(comment, uri));

    }

    /**
     * Keeps the reply text up to the sender name and then appends the date. For example, reply
     * "File from Alice\n" with sender "Alice" becomes "File from " + "Alice on <date>.". The
     * timestamp is in seconds and is multiplied by 1000L so it is computed as a long; a missing
     * value gives epoch 0.
     */
    private String getRedownloadCaption(JSONObject jsonObject){

        String textBefore = jsonObject.optString("reply");
        textBefore = textBefore.replace("\n", "");

        String sender = jsonObject.optString("sender");

        int senderIndex = textBefore.indexOf(sender);

        String textBeforeSender = textBefore.substring(0, senderIndex);
        return textBeforeSender + sender + " on " + MulticahnnelDateUtils.getDateStringMulhichanelRedownload(new Date(jsonObject.optInt("timestamp", 0) * 1000L)) + ".";
    }

    /**
     * Looks up the detail view on each call, sets its left icon, colour and fixed text, and
     * recolours the caption.
     */
    private void setupRedownload(int icon, int iconTint, int message){
        TextView textView = itemView.findViewById(R.id.tv_redownload_detail);
        textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(), icon), null, null, null);
        textView.setTextColor(ContextCompat.getColor(itemView.getContext(), iconTint));
        textView.setText(itemView.getContext().getString(R.string.redownload_customer));
        mTextChat.setTextColor(ContextCompat.getColor(itemView.getContext(), message));
    }

    /**
     * The account's own image with no local file is drawn from its remote url. Everything else
     * goes through setImageToView.
     */
    protected void setBindView(PeldavikComment comment, Uri uri){
        if (!checkMyMessage(comment, uri)) {
            setImageToView(comment, uri);
        }
    }

    /**
     * Returns true only for the account's own image with no local uri. An own video with no local
     * uri falls through to the server preview.
     */
    private boolean checkMyMessage(PeldavikComment comment, Uri uri){
        if (comment.getSenderEmail().equals(emailAccount)) {
            if(uri == null && isImage) {
                generateMyMessage(comment);
                return true;
            }
        }
        return false;
    }

    /**
     * Check message state
     *
     * @param comment
     */
    private void checkMessageState(PeldavikComment comment) {
        // For other senders only the progress views are hidden; setImageToView decides whether the
        // button is shown.
        if (!comment.getSenderEmail().equals(emailAccount)) {
            hideOrShowView(mProgressImg, View.GONE);
            hideOrShowView(mTextDownloadProgress, View.GONE);
            btnDownloadOrUpload.setRotation(0f);
        } else {
            // Depends on the numeric order of states. Above SENDING counts as sent, between FAILED
            // and SENDING as pending, and FAILED or below as failed, so the order of these
            // branches matters.
            if (comment.getState() == PeldavikComment.STATE_SENDING) {
                //if sending message
                hideOrShowView(mProgressImg, View.VISIBLE);
                hideOrShowView(mTextDownloadProgress, View.VISIBLE);
                hideOrShowView(btnDownloadOrUpload, View.GONE);
                btnDownloadOrUpload.setRotation(0f);
            } else if (comment.getState() > PeldavikComment.STATE_SENDING) {
                //if send message suuccess
                hideOrShowView(mProgressImg, View.GONE);
                hideOrShowView(mTextDownloadProgress, View.GONE);
                // For a video the button is left as it is after sending.
                if (isImage) {
                    hideOrShowView(btnDownloadOrUpload, View.GONE);
                }
                btnDownloadOrUpload.setRotation(0f);
            } else if (comment.getState() > PeldavikComment.STATE_FAILED) {
                //if pending message
                hideOrShowView(btnDownloadOrUpload, View.GONE);
                btnDownloadOrUpload.setRotation(0f);
            } else {
                //if failed send message
                hideOrShowView(mProgressImg, View.GONE);
                hideOrShowView(mTextDownloadProgress, View.GONE);
                hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
                // Failed sends show the same button rotated 180 degrees. The other branches reset
                // the rotation to 0 so a reused view does not keep it.
                btnDownloadOrUpload.setRotation(180f);
            }
        }
    }

    /**
     * load if my message
     * @param comment
     */
    private void generateMyMessage(PeldavikComment comment) {
        if (url.equals("")) {
            url = utils.getFileAttachment(comment);
        }
        ImageManager.renderImageMessage(url, mImageComment, comment.getUniqueId(), true);
    }

    /**
     * Image holder
     *
     * @param comment
     * @param uri
     */
    private void setImageToView(PeldavikComment comment, Uri uri) {
        if (uri != null) {
            showLocalImage(uri);
        } else {
            showServerImage(comment);
        }
    }

    /**
     * load server image or video
     * @param comment
     */
    private void showServerImage(PeldavikComment comment) {
        // Once the comment is sent the download button is shown, except for story-type content,
        // which opens through openIgContent.
        if (peldavikComment.getState() > PeldavikComment.STATE_SENDING) {
            hideOrShowView(mProgressImg, View.GONE);
            hideOrShowView(mTextDownloadProgress, View.GONE);
            if (!IgContentHandler.isStoryType(comment.getExtras())) {
                hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
            } else {
                hideOrShowView(btnDownloadOrUpload, View.GONE);
            }
        }
        if (url.equals("")) {
            url = utils.getFileAttachment(comment);
        }

        if (isImage) {
            ImageManager.renderImageMessage(url, mImageComment, comment.getUniqueId(), true);
        }else {
            try {
                // The subscription is kept so killThreadProcess can cancel the preview. If
                // previewVideo throws, a placeholder image is shown instead.
                subscriptionPreviewVideo = ImageManager.previewVideo(url, mImageComment, 10);
            }catch (Exception e){
                e.printStackTrace();
                mImageComment.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.peldavik_image_placeholder));
            }
        }
    }

    /**
     * load local image or video
     * @param uri
     */
    private void showLocalImage(Uri uri) {
        // A local copy exists, so the download button is hidden once the comment is sent.
        if (peldavikComment.getState() > PeldavikComment.STATE_SENDING) {
            hideOrShowView(mProgressImg, View.GONE);
            hideOrShowView(mTextDownloadProgress, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.GONE);
        }
        ImageManager.renderImageMessage(uri.getPath(), mImageComment, peldavikComment.getUniqueId(), false);
    }

    /**
     * hide or show view
     * download button
     * progress download
     * @param v
     * @param show
     */
    protected void hideOrShowView(View v, int show) {
        v.setVisibility(show);
    }

    /**
     * download file
     * @param comment
     * @param fileName
     * @param fileUrl
     */
    protected void downloadFile(PeldavikComment comment, String fileName, String fileUrl) {

        // Resets the UI to 0% before starting, because this view may still show progress from an
        // earlier transfer.
        hideOrShowView(btnDownloadOrUpload, View.GONE);
        hideOrShowView(mProgressImg, View.VISIBLE);
        hideOrShowView(mTextDownloadProgress, View.VISIBLE);
        futureSetText("0%", mTextDownloadProgress);
        mProgressImg.setProgress(0);
        Observable<File> download;
        // On Android Q (API 29) and later the file is saved under the DCIM directory through
        // MultichannelFileUtils. Earlier versions use PeldavikApi. Both report progress to this
        // holder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            download = MultichannelFileUtils.downloadFile(Environment.DIRECTORY_DCIM, fileUrl, fileName, this);
        }else {
            download = PeldavikApi.getInstance().downloadFile(fileUrl, fileName, this);
        }
        subscribeDownload = download
                .doOnNext(file -> {
                    PeldavikImageUtil.addImageToGallery(file);
                    PeldavikCore.getDataStore().addOrUpdateLocalPath(comment.getRoomId(), comment.getId(), file.getAbsolutePath());
                    PeldavikFileUtil.notifySystem(file);
                })
                .map(Uri::fromFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::afterDownload,
                        e -> {
                            hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
                            hideOrShowView(mProgressImg, View.GONE);
                            hideOrShowView(mTextDownloadProgress, View.GONE);
                            openWebDialog();
                            e.printStackTrace();
                        });
    }

    /**
     * Uses the current url field, so it opens whatever the last bind or tap resolved.
     */
    public void openWebDialog() {
        new CustomOpenFileDialog(itemView.getContext())
                .setContentIcon(isImage?R.drawable.ic_image:R.drawable.ic_video)
                .setContentTitle(isImage?"Open Image":"Open Video")
                .setContentDescription(isImage ?"Failed to download image, do you want to open image via browser?":
                        "Failed to download video, do you want to open video via browser?")
                .setContentUrl(url)
                .show();
    }

    public void openIgContent() {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).build();
        intent.launchUrl(itemView.getContext(), Uri.parse(url));
    }

    /**
     * hide view download and progress, load image or video
     * @param fileUri
     */
    protected void afterDownload(Uri fileUri) {
        // Forces the bar to 100%, then shows the local file after a 500 ms delay.
        setProgress(100);
        PeldavikAndroidUtil.runOnUIThread(() -> showLocalImage(fileUri), 500);
    }

    /**
     * Load progress
     * @param progress
     */
    protected void setProgress(int progress) {
        // Posts to the UI thread, so the progress callbacks can call it from background threads.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            mProgressImg.setProgress(progress);
            futureSetText(progress + "%", mTextDownloadProgress);
        });
    }

    @Override
    public void onProgress(PeldavikComment peldavikComment, int percentage) {
        // Skipped when the comment is null. The background hop ends in setProgress, which posts
        // back to the UI thread.
        if (peldavikComment != null && mProgressImg != null) {
            PeldavikAndroidUtil.runOnBackgroundThread(() -> setProgress(percentage));
        }
    }

    @Override
    public void onProgress(long current) {
        // The long value is cast to int and shown as a percentage as it is.
        PeldavikAndroidUtil.runOnBackgroundThread(() -> setProgress((int) current));
    }

    @Override
    protected void killThreadProcess() {
        super.killThreadProcess();
        // Null checks are needed because each subscription exists only after a download or a video
        // preview has started.
        if(subscribeDownload != null){
            subscribeDownload.unsubscribe();
        }
        if(subscriptionPreviewVideo != null){
            subscriptionPreviewVideo.unsubscribe();
        }
        utils.onDetach();
    }
}
