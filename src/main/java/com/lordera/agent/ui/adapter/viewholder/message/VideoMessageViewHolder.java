/*
 * Extends the image message holder for videos: the thumbnail, a play button and a duration label
 * share the inherited download and upload handling. A tap on the play button or the thumbnail
 * hands Instagram stories to openIgContent, and opens other videos from their locally stored file
 * in an external player through a FileProvider uri. The duration is read asynchronously after each
 * bind and again after a download, and killThreadProcess cancels that subscription.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.lordera.agent.R;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.handler.IgContentHandler;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.io.File;
import java.util.List;

import rx.Subscription;

public class VideoMessageViewHolder extends ImageMessageViewHolder implements
        PeldavikComment.ProgressListener,
        PeldavikApi.ProgressListener {
    private Subscription subscriptionDuration;
    private final AppCompatTextView mTextVideoDuration;
    private final View btnPlay;

    public VideoMessageViewHolder(View v, String emailAccount, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener, List<PeldavikComment> selectedComments, OnPermissionFileListener permissionFileListener, int viewType) {
        super(v, emailAccount, onItemClickListener, onItemLongClickListener, selectedComments, permissionFileListener, viewType);
        setBubbleImage(false);
        btnPlay = v.findViewById(R.id.iv_video_play);
        mTextVideoDuration = v.findViewById(R.id.tv_video_duration);
        // The duration label is always made visible here, and setDurationVideo fills in its text
        // later.
        mTextVideoDuration.setVisibility(View.VISIBLE);
        btnPlay.setOnClickListener(this::playVideo);
        btnPlay.setOnLongClickListener(this);
    }

    @Override
    protected void listener() {
        btnDownloadOrUpload.setOnClickListener(v -> {
            if (isSlectedMessages()) {
                onItemClicked(v);
            } else {
                if (peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
                    hideOrShowView(mProgressImg, View.VISIBLE);
                    hideOrShowView(mTextDownloadProgress, View.VISIBLE);
                    hideOrShowView(btnDownloadOrUpload, View.GONE);
                    setProgress(0);
                    itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
                } else {
                    if (permissionFileListener.hasFilePermission()) {
                        // When the inherited file name is empty, the name and the address come
                        // from the comment through MessageFileUtils. Otherwise the inherited
                        // fileName and url are used.
                        if (fileName.equals("")) {
                            downloadFile(peldavikComment, utils.getFileName(peldavikComment), utils.getFileAttachment(peldavikComment));
                        } else {
                            downloadFile(peldavikComment, fileName, url);
                        }
                    } else
                        permissionFileListener.requestFilePermission();
                }
            }

        });
        // Tapping the thumbnail plays the video just as the play button does.
        mImageComment.setOnClickListener(this::playVideo);
        mImageComment.setOnLongClickListener(this);
        btnDownloadOrUpload.setOnLongClickListener(this);
    }

    /**
     * Nothing happens for a non-story video whose local file the data store does not return, and
     * any error while opening shows a short toast.
     */
    private void playVideo(View view) {
        if (isSlectedMessages()) {
            onItemClicked(view);
        } else {
            if (IgContentHandler.isStoryType(peldavikComment.getExtras())) {
                openIgContent();
            } else {
                File file = PeldavikCore.getDataStore().getLocalPath(peldavikComment.getId());
                if (file != null) {
                    try {
                        File localFile = new File(file.getAbsolutePath());
                        intentProvider(localFile);
                    } catch (Exception e) {
                        Toast.makeText(itemView.getContext(), "Cannot Open Video", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void setBindView(PeldavikComment peldavikComment, Uri attachmentUri) {
        super.setBindView(peldavikComment, attachmentUri);

        // The play button appears only when an attachment uri exists and the comment's state is
        // past STATE_SENDING.
        boolean isPlayButtonVisible = attachmentUri != null && peldavikComment.getState() > PeldavikComment.STATE_SENDING;
        hideOrShowView(btnPlay, isPlayButtonVisible ? View.VISIBLE : View.GONE);
        setDurationVideo(false, peldavikComment, attachmentUri);
    }

    @Override
    protected void afterDownload(Uri uri) {
        super.afterDownload(uri);
        // Shows the play button and reads the duration from the downloaded file after a 500 ms
        // delay on the UI thread.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            hideOrShowView(btnPlay, View.VISIBLE);
            setDurationVideo(true, peldavikComment, uri);
        }, 500);
    }

    private void intentProvider(File mFile) {
        Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any existing flags with read permission for the content uri, and then
        // the new-task flag is added.
        intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri path = FileProvider.getUriForFile(itemView.getContext(),
                new SharedPreferencesAuthority(itemView.getContext()).getProviderAuthorities(), mFile);
        intentShareFile.setDataAndType(path, "video/*");
        // Starts the viewer only if some activity can handle video, and shows a long toast
        // otherwise.
        if (intentShareFile.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(intentShareFile);
        } else {
            Toast.makeText(itemView.getContext(), "Cannot Open Video", Toast.LENGTH_LONG).show();
        }
    }

    private void setDurationVideo(boolean isLocalPath, PeldavikComment peldavikComment, Uri uri) {
        // Falls back to the comment's attachment uri when none is given, and replaces the stored
        // subscription. The callback turns milliseconds into whole seconds, so 75500 ms shows as
        // "01:15".
        subscriptionDuration = MessageFileUtils.getMediaDuration(isLocalPath, peldavikComment,
                uri != null ? uri : peldavikComment.getAttachmentUri(),
                durationMillis -> mTextVideoDuration.setText(DateUtils.formatElapsedTime(durationMillis / 1000)));
    }

    @Override
    protected void killThreadProcess() {
        super.killThreadProcess();
        // The field stays null until the first bind or download has requested a duration.
        if (subscriptionDuration != null) {
            subscriptionDuration.unsubscribe();
        }
    }

}
