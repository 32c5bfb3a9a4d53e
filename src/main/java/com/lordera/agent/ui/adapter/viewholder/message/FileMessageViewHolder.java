/*
 * Shows one chat message that carries a file attachment, and handles opening, downloading or
 * resending that file. bind reads the attachment payload into the url, fileName and caption
 * fields. It then asks MessageFileUtils for a local URI for the comment. That URI decides whether
 * the row is drawn as a maps link, a local file or a server file, and also sets the progress and
 * button state for the agent's own messages. A tap either opens the item, starts an RxJava
 * download whose progress arrives through onProgress, or resends a failed own message.
 * killThreadProcess cancels any running download.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lordera.agent.R;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.ui.dialog.CustomOpenFileDialog;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.content.MultichannelFileUtils;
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

/**
 * Implements PeldavikApi.ProgressListener so that both download paths in downloadFile can report
 * byte progress back to this row's progress bar.
 */
public class FileMessageViewHolder extends ChatMessageAdapter.MessageViewHolder implements PeldavikApi.ProgressListener {
    private final AppCompatTextView mTextFile, mTextDetailFile;
    private final ProgressBar mProgressFile;
    private final ImageView btnDownloadOrUpload;
    private final View backgound;
    private final OnPermissionFileListener permissionFileListener;
    /**
     * Holds the running download so killThreadProcess can unsubscribe it when the holder is torn
     * down.
     */
    private Subscription subscribeDownload;
    /**
     * These start empty, and bind overwrites url, fileName and caption from the payload on each
     * binding. The click handler and the show methods fill in any value that is still empty.
     */
    private String url = "", caption = "", fileName = "";
    /**
     * isLocal is set from the fileToUri result and again by showLocalFile or showServerFile. It
     * routes a tap either to openFile or to the download path.
     */
    private boolean isLocal = false, isMapsFile = false;
    /**
     * This is the adapter view type. It is compared with ROOM_COMMENT_REDOWNLOAD_AFTER_FILE to
     * switch on the redownload caption styling.
     */
    private final int type;
    private PeldavikComment peldavikComment;
    private final MessageFileUtils utils;

    public FileMessageViewHolder(View itemView, String emailAccount, OnItemClickListener listener, OnItemLongClickListener longClickListener, List<PeldavikComment> selectedComments, OnPermissionFileListener permissionFileListener, int type) {
        super(itemView, emailAccount, listener, longClickListener, selectedComments);
        this.type = type;
        this.permissionFileListener = permissionFileListener;
        utils = new MessageFileUtils();
        mTextFile = itemView.findViewById(R.id.tv_title_file);
        backgound = itemView.findViewById(R.id.background);
        btnDownloadOrUpload = itemView.findViewById(R.id.btn_download_or_upload);
        mProgressFile = itemView.findViewById(R.id.pb_file);
        mTextDetailFile = itemView.findViewById(R.id.tv_extension_file);
        listener();
    }

    private void listener() {
        // Selection mode takes precedence: while messages are being selected, a tap only toggles
        // selection and never opens or downloads anything.
        backgound.setOnClickListener(view -> {
            if (isSlectedMessages()) {
                onItemClicked(view);
                return;
            }
            if (isMapsFile || isLocal) {
                openFile();
            } else {
                // Only states above STATE_SENDING take the download path. Lower states fall
                // through to the resend branch, which acts only on the agent's own failed
                // messages.
                if (peldavikComment.getState() > PeldavikComment.STATE_SENDING) {
                    // Without file permission the handler asks for it and stops. After granting
                    // it, the user must tap again to start the download.
                    if (!permissionFileListener.hasFilePermission()) {
                        permissionFileListener.requestFilePermission();
                        return;
                    }

                    // If the payload gave no URL, the handler falls back to the attachment URL
                    // that MessageFileUtils derives from the comment.
                    if (url.equals("")) {
                        url = utils.getFileAttachment(peldavikComment);
                    }

                    if (fileName.equals("") && !url.equals(""))
                        fileName = url.substring(url.lastIndexOf('/') + 1);
                    else if (fileName.equals("")) fileName = utils.getFileName(peldavikComment);

                    // The name is passed through localFileName, so any directory parts coming from
                    // the URL or payload are dropped before the file is written.
                    downloadFile(peldavikComment, localFileName(fileName), url);
                } else {
                    // Failed own message: retry sending
                    if (peldavikComment.getSenderEmail().equals(emailAccount) && peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
                        // The button is swapped for the spinner before the resend is handed to
                        // itemClickListener with this row's adapter position.
                        hideOrShowView(btnDownloadOrUpload, View.INVISIBLE);
                        hideOrShowView(mProgressFile, View.VISIBLE);
                        itemClickListener.onItemClick(view, getAbsoluteAdapterPosition());
                    }
                }
            }
        });
        // Long clicks go to the base holder, which serves as the listener.
        backgound.setOnLongClickListener(this);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        this.peldavikComment = peldavikComment;
        // The flag is reset because holders are recycled. Without the reset, a maps flag from an
        // earlier message would stick to the next one.
        isMapsFile = false;
        utils.getPayload(peldavikComment.getExtraPayload(), attachmentData -> {
            fileName = attachmentData.get("file_name");
            url = attachmentData.get("file_url");
            // For the redownload view type, the caption comes from the comment extras rather than
            // the payload, and it is also shown in mTextChat.
            if (type == ChatMessageAdapter.ROOM_COMMENT_REDOWNLOAD_AFTER_FILE) {
                caption = getRedownloadCaption(this.peldavikComment.getExtras());
                setupRedownload(R.drawable.ic_redownload_alert, R.color.colorPrimary, R.color.color_message);
                this.mTextChat.setText(caption);
            } else {
                caption = attachmentData.get("caption");
            }

            if (url.startsWith("https://") && url.contains("google") && url.contains("maps")) {
                isMapsFile = true;
            }
        });

        // Errors from the lookup are ignored. On success, a non-null URI means a local copy
        // exists, and the own-message state and the file labels are set from it.
        utils.fileToUri(peldavikComment.getId(), throwable -> {
                }, uri -> {
                    isLocal = uri != null;
                    checkFiledMyMessage(peldavikComment, uri);
                    setFile(peldavikComment, uri);
                }
        );
    }

    private void setupRedownload(int iconRedownloadId, int textColor, int addCommentColor) {
        TextView mTextRedownloadDetail = itemView.findViewById(R.id.tv_redownload_detail);
        mTextRedownloadDetail.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(), iconRedownloadId), null, null, null);
        mTextRedownloadDetail.setTextColor(ContextCompat.getColor(itemView.getContext(), textColor));
        mTextRedownloadDetail.setText(itemView.getContext().getString(R.string.redownload_customer));
        mTextChat.setTextColor(ContextCompat.getColor(itemView.getContext(), addCommentColor));
    }

    /**
     * Keeps the reply text up to the sender name and then appends the sender, " on ", the
     * formatted date and a period, with newlines removed. For example, reply "Sent by Support\n"
     * with sender "Support" gives "Sent by Support on <date>.". The timestamp is read in seconds
     * and multiplied by 1000 to get milliseconds, and it defaults to 0 when absent.
     */
    private String getRedownloadCaption(JSONObject extras) {
        String caption = extras.optString("reply").replace("\n", "");
        String sender = extras.optString("sender");
        caption = caption.substring(0, caption.indexOf(sender)) + sender + " on " + MulticahnnelDateUtils.getDateStringMulhichanelRedownload(new Date(extras.optInt("timestamp", 0) * 1000L)) + ".";

        return caption;
    }

    private void openFile() {
        if (isMapsFile) {
            openMap(url);
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                intentProvider(localFileName(fileName));
            } else {
                oldIntentMetode(localFileName(fileName));
            }
        }
    }

    /**
     * Returns only the part after the last forward slash or backslash, so "a/b\\c.pdf" becomes
     * "c.pdf". "." and ".." become empty strings, and null stays null.
     */
    private String localFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.equals(".") || base.equals("..") ? "" : base;
    }

    private void openMap(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        itemView.getContext().startActivity(intent);
    }

    private void intentProvider(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The path is the storage directory joined directly to the name. The authority string for
        // getUriForFile is read from SharedPreferencesAuthority.
        intent.setDataAndType(FileProvider.getUriForFile(itemView.getContext(), new SharedPreferencesAuthority(itemView.getContext()).getProviderAuthorities(), new File(generateFileDirectory() + fileName)), generateIntentType(fileName));
        // resolveActivity is checked before starting, so a missing viewer shows a toast instead of
        // throwing.
        if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(intent);
        } else {
            Toast.makeText(itemView.getContext(), "Cannot Open File", Toast.LENGTH_LONG).show();
        }
    }

    private void oldIntentMetode(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(generateFileDirectory() + File.separator + fileName)), generateIntentType(fileName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent destIntent = Intent.createChooser(intent, "Choose App");
        // A chooser is started here, so a missing handler is caught as ActivityNotFoundException
        // and reported with a toast.
        try {
            itemView.getContext().startActivity(destIntent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(itemView.getContext(), "Cannot Find Application to Open File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android Q on, this returns the Documents directory from MultichannelFileUtils. Earlier
     * versions use PeldavikFileUtil.FILES_PATH under external storage, with a trailing separator.
     * The same split is used in downloadFile.
     */
    private String generateFileDirectory() {
        String fileDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileDir = MultichannelFileUtils.generateDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            fileDir = Environment.getExternalStorageDirectory().getPath() + File.separator + PeldavikFileUtil.FILES_PATH + File.separator;
        }
        return fileDir;
    }

    /**
     * Maps a known extension to a MIME type, so "report.xlsx" gives application/vnd.ms-excel. Any
     * other extension leaves the type as an empty string.
     */
    private String generateIntentType(String fileName) {
        String extension = PeldavikFileUtil.getExtension(fileName);
        String intentType = "";
        switch (extension) {
            case "pdf":
                intentType = "application/pdf";
                break;
            case "doc":
            case "rtf":
            case "docx":
                intentType = "application/msword";
                break;
            case "ppt":
            case "pptx":
                intentType = "application/vnd.ms-powerpoint";
                break;
            case "xls":
            case "xlsx":
                intentType = "application/vnd.ms-excel";
                break;
            case "txt":
                intentType = "text/plain";
                break;
        }
        return intentType;
    }

    /**
     * A maps link wins over a local copy, and a local copy wins over the server view.
     */
    private void setFile(PeldavikComment peldavikComment, Uri fileUri) {
        if (isMapsFile)
            showMapsFile();
        else if (fileUri != null)
            showLocalFile(fileUri);
        else
            showServerFile();
    }

    private void showLocalFile(Uri fileUri) {
        isLocal = true;
        // The spinner and button are hidden only for other senders' messages. Own messages keep
        // the state that checkFiledMyMessage set.
        if (!peldavikComment.getSenderEmail().equals(emailAccount)) {
            hideOrShowView(mProgressFile, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.GONE);
            btnDownloadOrUpload.setRotation(0);
        }

        if (fileName.equals("") && !url.equals("")) fileName = url.substring(url.lastIndexOf('/') + 1);
        else if (fileName.equals("")) fileName = utils.getFileName(peldavikComment);

        futureSetText(fileName, mTextFile);
        int dotIndex = fileName.lastIndexOf(".");
        // A name without a dot leaves the detail text unchanged. Otherwise the detail shows the
        // caption, or "<extension> File" when there is no caption, for example "pdf File".
        if (dotIndex == -1) {
            return;
        }
        String extension = fileName.substring(dotIndex + 1);
        if (caption == null || caption.equals("")) {
            futureSetText(extension + " File", mTextDetailFile);
        } else {
            futureSetText(caption, mTextDetailFile);
        }
    }

    private void showServerFile() {
        isLocal = false;
        if (!peldavikComment.getSenderEmail().equals(emailAccount)) {
            hideOrShowView(mProgressFile, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
            btnDownloadOrUpload.setRotation(0);
        }

        if (fileName.equals("") && !url.equals(""))
            fileName = url.substring(url.lastIndexOf('/') + 1);
        else if (fileName.equals(""))
            fileName = utils.getFileName(peldavikComment);

        futureSetText(fileName, mTextFile);

        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1) {
            return;
        }
        String extension = fileName.substring(dotIndex + 1);
        // For a remote file, the detail line shows the download URL when one is known, and
        // "<extension> File" otherwise.
        if (url == null || url.equals("")) {
            futureSetText(extension + " File", mTextDetailFile);
        } else {
            futureSetText(url, mTextDetailFile);
        }
    }

    private void showMapsFile() {
        hideOrShowView(mProgressFile, View.GONE);
        hideOrShowView(btnDownloadOrUpload, View.GONE);
        futureSetText("Maps Location", mTextFile);
        futureSetText(caption, mTextDetailFile);
    }

    private void hideOrShowView(View view, int visibility) {
        view.setVisibility(visibility);
    }

    private void downloadFile(PeldavikComment peldavikComment, String fileName, String url) {
        // The spinner replaces the button while the download runs. The success and error callbacks
        // below each reset both views.
        hideOrShowView(mProgressFile, View.VISIBLE);
        hideOrShowView(btnDownloadOrUpload, View.INVISIBLE);

        Observable<File> download;
        // From Android Q on, the download goes to the shared Documents folder through
        // MultichannelFileUtils. Older versions use PeldavikApi's own path, matching
        // generateFileDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            download = MultichannelFileUtils.downloadFile(Environment.DIRECTORY_DOCUMENTS, url, fileName, FileMessageViewHolder.this);
        } else {
            download = PeldavikApi.getInstance().downloadFile(url, fileName, FileMessageViewHolder.this);
        }

        subscribeDownload = download
                .doOnNext(file -> {
                    PeldavikCore.getDataStore().addOrUpdateLocalPath(
                            peldavikComment.getRoomId(),
                            peldavikComment.getId(),
                            file.getAbsolutePath()
                    );
                    PeldavikFileUtil.notifySystem(file);
                })
                .map(Uri::fromFile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileUri -> {
                    hideOrShowView(mProgressFile, View.GONE);
                    hideOrShowView(btnDownloadOrUpload, View.GONE);
                    showLocalFile(fileUri);
                }, throwable -> {
                    hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
                    hideOrShowView(mProgressFile, View.GONE);
                    new CustomOpenFileDialog(itemView.getContext())
                            .setContentIcon(R.drawable.ic_att_file)
                            .setContentTitle("Open Document")
                            .setContentDescription("Failed to download document, do you want to open document via browser?")
                            .setContentUrl(url)
                            .show();
                    throwable.printStackTrace();
                });
    }

    /**
     * Applies only to the agent's own messages. A failed message shows the button turned 180
     * degrees. A state below STATE_ON_PELDAVIK shows the spinner. A sent message with a local copy
     * shows neither view, and one without a local copy shows the download button.
     */
    private void checkFiledMyMessage(PeldavikComment peldavikComment, Uri fileUri) {
        if (!peldavikComment.getSenderEmail().equals(emailAccount))
            return;

        if (peldavikComment.getState() == PeldavikComment.STATE_FAILED) {
            hideOrShowView(mProgressFile, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
            btnDownloadOrUpload.setRotation(180);
        } else if (peldavikComment.getState() < PeldavikComment.STATE_ON_PELDAVIK) {
            hideOrShowView(mProgressFile, View.VISIBLE);
            hideOrShowView(btnDownloadOrUpload, View.INVISIBLE);
            btnDownloadOrUpload.setRotation(0);
        } else if (fileUri != null) {
            hideOrShowView(mProgressFile, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.GONE);
            btnDownloadOrUpload.setRotation(0);
        } else {
            hideOrShowView(mProgressFile, View.GONE);
            hideOrShowView(btnDownloadOrUpload, View.VISIBLE);
            btnDownloadOrUpload.setRotation(0);
        }

    }

    private void setProgress(long progress) {
        // The long progress value is cast to int before it is set, and the call is posted to the
        // UI thread.
        PeldavikAndroidUtil.runOnUIThread(() -> mProgressFile.setProgress((int) progress));
    }

    @Override
    public void onProgress(long progress) {
        // Progress callbacks are first moved to a background thread, and setProgress then posts
        // them on to the UI thread.
        PeldavikAndroidUtil.runOnBackgroundThread(() -> setProgress(progress));
    }

    @Override
    protected void killThreadProcess() {
        super.killThreadProcess();
        if (subscribeDownload != null) {
            subscribeDownload.unsubscribe();
        }
        utils.onDetach();
    }
}
