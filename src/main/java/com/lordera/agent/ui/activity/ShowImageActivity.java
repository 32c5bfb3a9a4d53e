/*
 * Shows one chat image full screen with zoom, plus an optional sender title and caption, and
 * offers a download when the image is remote. onCreate reads the intent extras, binds the views
 * and wires the listeners. onResume then loads a local file path or a remote URL through Glide,
 * both with the same requestOptions. The overflow button opens a popup whose download item starts
 * an Rx download; its progress comes back through onProgress, and the saved file is added to the
 * gallery and stored as the comment's local path. Tapping the image slides and fades the toolbar
 * and caption in or out.
 */
package com.lordera.agent.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lordera.agent.R;
import com.lordera.agent.ui.view.PeldavikZoomableImageView;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShowImageActivity extends AppCompatActivity implements PeldavikApi.ProgressListener {
    private PeldavikZoomableImageView ivContent;
    private String senderName;
    /**
     * Local file path of the image. When set, it takes precedence over imageUrl in onResume.
     */
    private String imageUri;
    /**
     * Remote image address. When non-null, it also makes the download button visible in initView.
     */
    private String imageUrl;
    private RequestOptions requestOptions;
    private String message;
    private Toolbar toolbar;
    private ImageView btnMore;
    private PopupWindow popup;
    private TextView tvMessage;
    private RelativeLayout messageContainer;
    private RelativeLayout downloadContainer;
    private ProgressBar progressDownload;
    private ProgressBar progressLoading;
    private TextView tvProgress;
    /**
     * Comment passed as the "chatRoom" extra. The download URL and file name are read from it, and
     * so are the room and comment ids used to record the local path.
     */
    private PeldavikComment peldavikComment;
    /**
     * Held so onDestroy can cancel a running download.
     */
    private Subscription subscribeDownloadImage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        initComponent();
        findView();
        initView();
        listener();
    }

    private void initComponent() {
        // If there is no intent, every extra stays null; the null checks in initView, onResume and
        // the file helpers then skip the matching UI.
        Intent intent = getIntent();
        if (intent != null) {
            peldavikComment = intent.getParcelableExtra("chatRoom");
            senderName = intent.getStringExtra("sender");
            imageUri = intent.getStringExtra("image");
            imageUrl = intent.getStringExtra("image_url");
            message = intent.getStringExtra("message");
        }

        // DATA caches the source bytes on disk. AT_LEAST decodes the image at no less than the
        // view's size in both dimensions, and ARGB_8888 keeps full colour depth. The error
        // drawable replaces the image when a load fails.
        requestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .downsample(DownsampleStrategy.AT_LEAST)
                .placeholder(R.drawable.bg_image_before_download)
                .error(R.drawable.peldavik_image_placeholder);
    }

    private void findView() {
        ivContent = findViewById(R.id.iv_content_image);
        tvMessage = findViewById(R.id.tv_message);
        messageContainer = findViewById(R.id.layout_message);
        downloadContainer = findViewById(R.id.layout_download_cover);
        progressDownload = findViewById(R.id.pb_download);
        tvProgress = findViewById(R.id.tv_progress);
        toolbar = findViewById(R.id.toolbar);
        progressLoading = findViewById(R.id.pb_loading);
        btnMore = findViewById(R.id.btnMore);
    }

    private void initView() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tr_dark_gray2)));
        downloadContainer.setVisibility(View.GONE);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        // Only a remote image offers the download action.
        if (imageUrl != null) {
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void listener() {
        // The tap passes true exactly when the toolbar is GONE, so one tap shows both bars and the
        // next hides them.
        ivContent.setOnClickListener(view -> hideOrShowToolbar(toolbar.getVisibility() == View.GONE));
        ivContent.setOnTouchImageViewListener(() -> ivContent.printMatrixInfo());
        btnMore.setOnClickListener((View view) -> {
            // Tints the button and gives it a circular background while the popup is open;
            // showPopup's dismiss handling resets it.
            setButtonMore(R.color.tr_dark_gray2, ContextCompat.getDrawable(this, R.drawable.ic_circle_thumb));
            showPopup(view);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cover and percentage are reset to 0% before the download begins. The file is fetched
     * through one of the two paths below, depending on the OS version.
     */
    private void startDownloadImage() {
        downloadContainer.setVisibility(View.VISIBLE);
        tvProgress.setText("0%");
        Observable<File> downloadFile;
        // On Q and above the file goes to DCIM through MultichannelFileUtils; below that PeldavikApi
        // saves it. Both paths report progress to this activity's onProgress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadFile = MultichannelFileUtils.downloadFile(
                    Environment.DIRECTORY_DCIM,
                    getFileUrl(peldavikComment),
                    getFileName(peldavikComment),
                    this);
        } else {
            downloadFile = PeldavikApi.getInstance()
                    .downloadFile(getFileUrl(peldavikComment),
                            getFileName(peldavikComment),
                            this);
        }

        // doOnNext sits upstream of observeOn, so the gallery insert and the data store update run
        // on the emitting thread and not on the main thread. Only the final callbacks switch to
        // the main thread.
        subscribeDownloadImage = downloadFile
                .doOnNext(file -> {
                    PeldavikImageUtil.addImageToGallery(file);
                    PeldavikCore.getDataStore()
                            .addOrUpdateLocalPath(peldavikComment.getRoomId(), peldavikComment.getId(), file.getAbsolutePath());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::downloadIsDone, throwable -> showErrorMessage(throwable.getMessage()));
    }

    /**
     * A null file leaves the cover visible. Otherwise the bar is set to 100%. The button is hidden
     * so the same screen does not offer a second download.
     */
    private void downloadIsDone(File file) {
        if (file != null) {
            setProgress(100);
            PeldavikAndroidUtil.runOnUIThread(() -> {
                btnMore.setVisibility(View.GONE);
                downloadContainer.setVisibility(View.GONE);
                Toast.makeText(this, "Download Successful", Toast.LENGTH_SHORT).show();
            }, 500);
        }
    }

    /**
     * Shared by image-load failures and download failures, so it hides both the loading spinner
     * and the download cover.
     */
    private void showErrorMessage(String message) {
        progressLoading.setVisibility(View.GONE);
        downloadContainer.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A "url" key in the comment's JSON extra payload wins. When the payload is not valid JSON,
     * the stack trace is printed and the message text is parsed instead. In that text, the closing
     * [/file] tag is looked for first, then [/sticker].
     */
    private String getFileUrl(PeldavikComment peldavikComment) {
        if (peldavikComment == null) {
            return "";
        }
        if (peldavikComment.getExtraPayload() != null) {
            try {
                JSONObject extraPayload = new JSONObject(peldavikComment.getExtraPayload());
                if (extraPayload.has("url")) {
                    return extraPayload.get("url").toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String content = peldavikComment.getMessage();
        int urlLastIndex = content.trim().lastIndexOf("[/file]");
        urlLastIndex = urlLastIndex == -1 ? content.trim().lastIndexOf("[/sticker]") : urlLastIndex;
        if (urlLastIndex == -1) {
            return "";
        }
        // The +2 skips the first ']' and one more character. Example: for "[file] host/dir/pic.png
        // [/file]", the first ']' is at 5, so the start is 7. The closing tag is at 24, so
        // substring(7, 24) gives "host/dir/pic.png " with its space.
        int urlFirstIndex = content.trim().indexOf(']') + 2;
        return content.trim().substring(urlFirstIndex, urlLastIndex);
    }

    /**
     * Takes the text between the last '/' before the closing tag and the tag itself, then trims
     * it.
     */
    private String getFileName(PeldavikComment peldavikComment) {
        if (peldavikComment == null || peldavikComment.getMessage() == null) {
            return "";
        }

        String content = peldavikComment.getMessage();
        int fileNameLastIndex = content.trim().lastIndexOf("[/file]");
        fileNameLastIndex = fileNameLastIndex == -1 ? content.trim().lastIndexOf("[/sticker]") : fileNameLastIndex;
        if (fileNameLastIndex == -1) {
            return "";
        }
        // The backward search starts at the closing tag's '[', so the '/' inside "[/file]" is not
        // found. In the example above the last slash is at 15, giving substring(16, 24).trim() =
        // "pic.png".
        int fileNameFirstIndex = content.trim().lastIndexOf('/', fileNameLastIndex) + 1;
        return content.trim().substring(fileNameFirstIndex, fileNameLastIndex).trim();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. The title, the caption and the image load are all reapplied each
        // time the activity comes back.
        if (senderName != null && !senderName.equals("")) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(senderName);
        }

        if (message != null && !message.equals("")) {
            messageContainer.setVisibility(View.VISIBLE);
            tvMessage.setText(message);
        }

        if (imageUri != null && !imageUri.equalsIgnoreCase("")) {
            progressLoading.setVisibility(View.GONE);
            ImageManager.load(this, "file://" + imageUri)
                    .apply(requestOptions)
                    .into(ivContent);
        } else if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
            progressLoading.setVisibility(View.VISIBLE);
            showFromServer();
        }
    }

    /**
     * Both callbacks return false. Glide then still does its default work: it applies the error
     * drawable on failure and sets the drawable on ivContent on success.
     */
    private void showFromServer() {
        ImageManager.load(this, imageUrl)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage("Error Loading Image");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressLoading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(ivContent);
    }

    /**
     * A new PopupWindow is built on each press. The popup field keeps only the latest one, which
     * onPause dismisses.
     */
    private void showPopup(View anchorView) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.item_menu_download_img, null);

        View downloadBtn = popupView.findViewById(R.id.download_img);
        // The download starts before the popup is dismissed. The button colour is then reset,
        // because the popup's dismiss listener is only registered later in this method.
        downloadBtn.setOnClickListener(v -> {
            startDownloadImage();
            popup.dismiss();
            setButtonMore(android.R.color.white, null);
        });

        popup = new PopupWindow(this);
        if (popupView.getParent() != null) {
            ((ViewGroup) popupView.getParent()).removeView(popupView);
        }

        popup.setContentView(popupView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus a non-null background lets a touch outside the popup, or the back key,
        // dismiss it.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAsDropDown(anchorView);

        // Any dismissal restores the plain tint and clears the circular background set when the
        // button was pressed.
        popup.setOnDismissListener(() -> setButtonMore(R.color.white, null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the download callbacks from updating views of a destroyed activity.
        if (subscribeDownloadImage != null) {
            subscribeDownloadImage.unsubscribe();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the popup window from outliving the activity's visible state, and
        // resets the button look to match.
        if (popup != null) {
            popup.dismiss();
            setButtonMore(R.color.white, null);
        }
    }

    /**
     * color must be a colour resource id, because it is resolved through ContextCompat. SRC_IN
     * replaces the icon's pixels with that colour, and a null background removes the circle.
     */
    private void setButtonMore(int color, Drawable background) {
        btnMore.setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN);
        btnMore.setBackground(background);
    }

    /**
     * The long value is cast to int for the ProgressBar. For example, 42 shows as "42%", because
     * "%%" in the format is a literal percent sign.
     */
    private void setProgress(long progress) {
        PeldavikAndroidUtil.runOnUIThread(() -> {
            progressDownload.setProgress((int) progress);
            tvProgress.setText(String.format("%s%%", progress));
        });
    }

    @Override
    public void onProgress(long progress) {
        // Progress may arrive on a download thread. setProgress itself posts the view updates to
        // the UI thread.
        PeldavikAndroidUtil.runOnBackgroundThread(() -> setProgress(progress));
    }

    /**
     * state true means show. Showing starts the toolbar fully transparent and one toolbar height
     * above its place, then slides it down and fades it in over 800 ms. Hiding slides it up and
     * fades it out over 600 ms, then sets GONE. Both the cancel and end handlers snap the toolbar
     * to its final values, so an interrupted animation never leaves it half shown.
     */
    private void hideOrShowToolbar(boolean state) {
        if (state) {
            toolbar.setAlpha(0.0f);
            toolbar.setTranslationY(-toolbar.getHeight());
            toolbar.animate()
                    .translationY(0)
                    .setDuration(800)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The toolbar is made VISIBLE when the animation starts, so the
                            // fade-in can be seen.
                            toolbar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            toolbar.setVisibility(View.VISIBLE);
                            toolbar.setTranslationY(0);
                            toolbar.setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbar.setVisibility(View.VISIBLE);
                            toolbar.setTranslationY(0);
                            toolbar.setAlpha(1.0f);
                        }
                    });
        } else {
            toolbar.animate()
                    .translationY(-toolbar.getHeight())
                    .setDuration(600)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            toolbar.setVisibility(View.GONE);
                            toolbar.setTranslationY(-toolbar.getHeight());
                            toolbar.setAlpha(0.0f);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbar.setVisibility(View.GONE);
                            toolbar.setTranslationY(-toolbar.getHeight());
                            toolbar.setAlpha(0.0f);
                        }
                    });
        }
        // The caption is toggled with the same flag, so both bars move together.
        hideOrShowMessage(state);
    }

    /**
     * Acts only when onResume made the caption container VISIBLE. The container is hidden only by
     * alpha and a downward offset of its own height, never by GONE, so later taps can still bring
     * it back. Its timings are the reverse of the toolbar's: 600 ms to show and 800 ms to hide.
     */
    private void hideOrShowMessage(boolean state) {
        if (messageContainer.getVisibility() == View.VISIBLE) {
            if (state) {
                messageContainer.setAlpha(0.0f);
                messageContainer.setTranslationY(messageContainer.getHeight());
                messageContainer.animate()
                        .translationY(0)
                        .setDuration(600)
                        .alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                messageContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                messageContainer.setTranslationY(0);
                                messageContainer.setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                messageContainer.setTranslationY(0);
                                messageContainer.setAlpha(1.0f);
                            }
                        });
            } else {
                messageContainer.animate()
                        .translationY(messageContainer.getHeight())
                        .setDuration(800)
                        .alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                toolbar.setVisibility(View.GONE);
                                messageContainer.setTranslationY(messageContainer.getHeight());
                                messageContainer.setAlpha(0.0f);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                toolbar.setVisibility(View.GONE);
                                messageContainer.setTranslationY(messageContainer.getHeight());
                                messageContainer.setAlpha(0.0f);
                            }
                        });
            }
        }
    }

}
