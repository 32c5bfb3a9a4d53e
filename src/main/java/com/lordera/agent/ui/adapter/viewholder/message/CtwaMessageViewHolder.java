/*
 * Renders a message that carries a referral object in its extras: an underlined headline that
 * opens the referral's source_url, a line naming its source_type, and a content area below. bind
 * picks the content by comment type, building a file row, an image, a location row, a sticker or
 * plain text, and addContent swaps it into the single content container. The file row checks for a
 * local copy, offers a download, and opens the local file through a FileProvider or a file URI
 * depending on API level, using generateFileDirectory and generateIntentType. Image taps open
 * ShowImageActivity, and links open through ACTION_VIEW intents.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.imageview.ShapeableImageView;
import com.lordera.agent.R;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.ui.activity.ShowImageActivity;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.ui.dialog.CustomOpenFileDialog;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.MessageFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class CtwaMessageViewHolder extends ChatMessageAdapter.MessageViewHolder{

    private final AppCompatTextView mTextRepliedHeadline;
    private final AppCompatTextView mTextMessageFrom;
    private final FrameLayout mContainerContent;
    private final View mLayoutReply;

    /**
     * Set on each bind that reaches it, and read by the headline click listener that the
     * constructor wires once.
     */
    private JSONObject referral;
    /**
     * One helper per holder, used for attachment URLs, local file lookup, downloads and payload
     * parsing.
     */
    private final MessageFileUtils utils = new MessageFileUtils();

    public CtwaMessageViewHolder(View itemView, String emailAccount, OnItemClickListener listener,
                                 OnItemLongClickListener longClickListener,
                                 List<PeldavikComment> selectedComments) {
        super(itemView, emailAccount, listener, longClickListener, selectedComments);

        mTextRepliedHeadline = itemView.findViewById(R.id.tv_head_line);
        mTextMessageFrom = itemView.findViewById(R.id.tv_message_from);
        mLayoutReply = itemView.findViewById(R.id.layout_reply);
        mContainerContent = itemView.findViewById(R.id.container_content);

        // Adds the underline flag to the headline's paint while keeping the flags it already has.
        mTextRepliedHeadline.setPaintFlags(mTextRepliedHeadline.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        listener();
    }

    private void listener() {
        // A tap on the reply area reaches onItemClicked only while isSlectedMessages() returns
        // true; long presses always go to this holder's own long-click handling.
        mLayoutReply.setOnClickListener(v -> { if (isSlectedMessages()) onItemClicked(v); });
        mLayoutReply.setOnLongClickListener(this);
        mTextRepliedHeadline.setOnClickListener(v -> {
            if (referral != null) openContent(referral.optString("source_url"));
        });
    }

    @Override
    public void bind(PeldavikComment comment) {
        JSONObject extra = comment.getExtras();
        referral = extra.optJSONObject("referral");
        // Without a referral, bind returns before touching any view.
        if (referral == null) return;

        if (referral.has("headline")) {
            futureSetText(referral.optString("headline"), mTextRepliedHeadline);
        }

        // customer_interest is a format string that takes source_type as its argument.
        futureSetText(itemView.getResources().getString(R.string.customer_interest, referral.optString("source_type")), mTextMessageFrom);

        // Images and stickers get a fixed 190dp height, while files, locations and text wrap their
        // content. Images are cropped to fill the view, and stickers are centred without scaling.
        switch (comment.getType()) {
            case FILE:
                addContent(contentFile(comment), FrameLayout.LayoutParams.WRAP_CONTENT);
                break;
            case IMAGE:
                addContent(contentImage(comment, comment.getUniqueId(), ImageView.ScaleType.CENTER_CROP),
                        dpToPx(190, itemView.getResources().getDisplayMetrics()));
                break;
            case LOCATION:
                addContent(contentLocation(comment), FrameLayout.LayoutParams.WRAP_CONTENT);
                break;
            default: // sticker or plain text
                // The default branch covers every other type; the message text decides whether it
                // is drawn as a sticker image or as plain text.
                if (MessageFileUtils.isSticker(comment.getMessage())) addContent(
                        contentImage(comment, comment.getUniqueId(), ImageView.ScaleType.CENTER),
                        dpToPx(190, itemView.getResources().getDisplayMetrics()));
                else addContent(contentText(comment), FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private View contentLocation(PeldavikComment comment) {
        // Inflated with no parent, so its layout params come from addContent.
        @SuppressLint("InflateParams") View viewLocation = LayoutInflater.from(itemView.getContext())
                .inflate(R.layout.component_chat_ctwa_location, null);
        AppCompatTextView mTextLocationName = viewLocation.findViewById(R.id.tvLocationName);
        AppCompatTextView mTextLocationAddress = viewLocation.findViewById(R.id.tvLocationAddress);

        String locationName = comment.getLocation().getName();
        SpannableString ss = new SpannableString(locationName);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The span covers the whole name, from 0 to its length.
        ss.setSpan(underlineSpan, 0, locationName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextLocationName.setText(ss);

        futureSetText(comment.getLocation().getAddress(), mTextLocationAddress);

        viewLocation.setOnClickListener(v -> openContent(comment.getLocation().getMapUrl()));

        return viewLocation;
    }

    private View contentFile(PeldavikComment comment) {
        @SuppressLint("InflateParams") View viewFile = LayoutInflater.from(itemView.getContext())
                .inflate(R.layout.component_chat_ctwa_file, null);
        AppCompatTextView mTextFileName = viewFile.findViewById(R.id.tv_title_file);
        AppCompatTextView mTextExtensionFile = viewFile.findViewById(R.id.tv_extension_file);
        View mBtnLoad = viewFile.findViewById(R.id.btn_download_or_upload);
        ProgressBar pbFile = viewFile.findViewById(R.id.pb_file);

        String fileAtt = utils.getFileAttachment(comment);
        // Keeps the text after the last slash, so .../docs/report.pdf gives report.pdf; a path
        // with no slash is kept whole because lastIndexOf returns -1 and the substring starts at
        // 0.
        String fileName = fileAtt.substring(fileAtt.lastIndexOf('/') + 1);
        futureSetText(fileName, mTextFileName);

        int dotIndex = fileName.lastIndexOf(".");
        // report.pdf yields the label pdf File, and a name with no dot leaves the label unset.
        if (dotIndex != -1) futureSetText(fileName.substring(dotIndex + 1) + " File", mTextExtensionFile);
        // Holds the resolved Uri so the lambdas below, which can capture only effectively final
        // locals, can update and read it.
        final AtomicReference<Uri> fileUri = new AtomicReference<>();
        // Looks up an existing copy by comment id, ignoring errors; a found Uri hides the download
        // button and a null one shows it.
        utils.fileToUri(comment.getId(), t -> {}, uri -> {
            fileUri.set(uri);
            pbFile.setVisibility(View.GONE);
            if (fileUri.get() != null) mBtnLoad.setVisibility(View.INVISIBLE);
            else mBtnLoad.setVisibility(View.VISIBLE);
        });

        // A download shows the progress bar, feeds it the progress cast to int, and on success
        // stores the Uri so a later tap on the row opens the file.
        mBtnLoad.setOnClickListener(v -> {
            pbFile.setVisibility(View.VISIBLE);
            mBtnLoad.setVisibility(View.INVISIBLE);
            utils.downloadFile(comment,
                    progress -> pbFile.setProgress((int) progress),
                    uri -> {
                        pbFile.setVisibility(View.GONE);
                        mBtnLoad.setVisibility(View.INVISIBLE);
                        fileUri.set(uri);
            }, t -> {
                // On failure the button comes back and a dialog offers the remote attachment URL
                // instead.
                pbFile.setVisibility(View.GONE);
                mBtnLoad.setVisibility(View.VISIBLE);

                new CustomOpenFileDialog(itemView.getContext())
                        .setContentIcon(R.drawable.ic_att_file)
                        .setContentTitle("Open Document")
                        .setContentDescription("Failed to download document, do you want to open document via browser?")
                        .setContentUrl(fileAtt)
                        .show();
            });
        });

        viewFile.setOnClickListener(v -> {
            // The stored Uri only gates the tap, because the file that opens is rebuilt from
            // generateFileDirectory and fileName. API 24 and above go through a FileProvider, and
            // older versions use a plain file URI.
            if (fileUri.get() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intentProvider(fileName);
                } else {
                    oldIntentMetode(fileName);
                }
            }
        });

        return viewFile;
    }

    private ImageView contentImage(PeldavikComment comment, String messageId, ImageView.ScaleType scaleType) {
        ShapeableImageView mIMGContent = new ShapeableImageView(itemView.getContext());
            mIMGContent.setScaleType(scaleType);

        String fileAtt;
        // CENTER_CROP marks a real image, which gets the file attachment, rounded corners of
        // margin_medium and a tap handler. Any other scale type is handled as a sticker, with its
        // own attachment URL and no tap handler.
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            fileAtt = utils.getFileAttachment(comment);
            float radius = itemView.getResources().getDimension(R.dimen.margin_medium);
            mIMGContent.setShapeAppearanceModel(mIMGContent.getShapeAppearanceModel().toBuilder()
                    .setAllCornerSizes(radius).build());
            // The tap parses the extra payload first and passes its caption to ShowImageActivity
            // along with the sender.
            mIMGContent.setOnClickListener(v -> utils.getPayload(comment.getExtraPayload(), payload -> {
                Intent i = new Intent(itemView.getContext(), ShowImageActivity.class)
                        .putExtra("sender", comment.getSender())
                        .putExtra("message", payload.get("caption"));

                // A locally stored copy is preferred and sent as an image path; otherwise the
                // remote URL goes as image_url.
                if (PeldavikCore.getDataStore().getLocalPath(comment.getId()) != null) {
                    i.putExtra("image", PeldavikCore.getDataStore().getLocalPath(comment.getId()).getPath());
                } else {
                    i.putExtra("image_url", fileAtt);
                }

                itemView.getContext().startActivity(i);
            }));

        } else {
            fileAtt = utils.getStickerAttachment(comment);
            // Cleared so that a sticker view carries no click handler.
            mIMGContent.setOnClickListener(null);
        }

        ImageManager.renderIcon(fileAtt, mIMGContent, messageId);
        return mIMGContent;
    }

    private int dpToPx(float dp, DisplayMetrics displayMetrics) {
        // The cast truncates: 190dp at density 2.75 gives 522.5, returned as 522.
        return (int) (dp * displayMetrics.density);
    }

    private TextView contentText(PeldavikComment comment) {
        AppCompatTextView mTVText = new AppCompatTextView(itemView.getContext());
        mTVText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_message));
        futureSetText(comment.getMessage(), mTVText);
        return mTVText;
    }

    private void addContent(View view, int height) {
        // Removing the old child first leaves exactly one content view after each bind, filling
        // the width at the given height.
        mContainerContent.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(layoutParams);
        mContainerContent.addView(view);
    }

    private void openContent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // An ACTION_VIEW with no app to handle the URI throws ActivityNotFoundException, which
            // is shown here as a toast.
            itemView.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "Cannot Open Link", Toast.LENGTH_LONG).show();
        }
    }

    private void intentProvider(String fileName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the receiving app open the content URI that the FileProvider
        // returns.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority comes from SharedPreferencesAuthority and must match a provider the app
        // declares; the path joins the directory directly to fileName with no separator added.
        final Uri uri = FileProvider.getUriForFile(
                itemView.getContext(),
                new SharedPreferencesAuthority(itemView.getContext()).getProviderAuthorities(),
                new File(generateFileDirectory() + fileName));
        intent.setDataAndType(uri, generateIntentType(fileName));
        // resolveActivity checks for a viewer before starting, so this path needs no exception
        // handling.
        if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(intent);
        } else {
            Toast.makeText(itemView.getContext(), "Cannot Open File", Toast.LENGTH_LONG).show();
        }
    }

    private void oldIntentMetode(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(generateFileDirectory() + File.separator + fileName)), generateIntentType(fileName));
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooser = Intent.createChooser(intent, "Choose App");
        try {
            itemView.getContext().startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "Cannot Find Application to Open File", Toast.LENGTH_LONG).show();
        }
    }

    private String generateFileDirectory() {
        // API 29+ uses the Documents directory. Older versions use the Peldavik files path on
        // external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MultichannelFileUtils.generateDirectory(Environment.DIRECTORY_DOCUMENTS);
        }

        // This path ends with a separator, so intentProvider can append the file name directly.
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + PeldavikFileUtil.FILES_PATH
                + File.separator;
    }

    private String generateIntentType(@NonNull String fileName) {
        // Maps the extension to a MIME type. doc, docx and rtf all share the Word type, and any
        // other extension returns an empty string; report.xlsx, for example, gives
        // application/vnd.ms-excel.
        switch (PeldavikFileUtil.getExtension(fileName)) {
            case "pdf":
                return "application/pdf";
            case "docx":
            case "doc":
            case "rtf":
                return "application/msword";

            case "pptx":
            case "ppt":
                return "application/vnd.ms-powerpoint";

            case "xlsx":
            case "xls":
                return "application/vnd.ms-excel";

            case "txt":
                return "text/plain";

            default:
                return "";
        }
    }
}
