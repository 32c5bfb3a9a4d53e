package com.lordera.agent.util.content.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.lordera.agent.R;
import com.lordera.agent.util.MultichannelContextUtils;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the app's images (avatars, channel badges, message images, previews of video and PDF
 * attachments) into views through Glide. Nothing is loaded into a view whose screen is going away.
 */
public class ImageManager {

    private static final int TOOLBAR_AVATAR_DP = 36;
    private static final int MAX_PREVIEW_PX = 1080;

    private ImageManager() {
    }

    public static RequestBuilder<Drawable> load(Context context, String url) {
        return Glide.with(context).load(url);
    }

    /**
     * A user avatar with the default avatar as placeholder and fallback; circleCrop rounds it for
     * plain image views.
     */
    public static void renderAvatar(String url, ImageView imageView, boolean circleCrop) {
        if (!canLoad(imageView)) return;
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .dontAnimate();
        if (circleCrop) request = request.circleCrop();
        request.into(imageView);
    }

    /**
     * The large avatar of a profile or room header.
     */
    public static void renderLargeAvatar(String url, ImageView imageView) {
        if (!canLoad(imageView)) return;
        Glide.with(imageView)
                .load(url)
                .centerCrop()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * A channel's own badge image, with the custom channel badge as fallback.
     */
    public static void renderRoomBadge(String url, ImageView imageView) {
        if (!canLoad(imageView)) return;
        Glide.with(imageView)
                .load(url)
                .error(R.drawable.custom_channel_badge)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * The built-in badge of a channel source such as "wa", "line" or "telegram".
     */
    public static void setImagePlatform(String source, ImageView imageView) {
        int badge;
        switch (source != null ? source : "") {
            case "wa":
            case "wabox":
                badge = R.drawable.whatsapp_badge;
                break;
            case "telegram":
                badge = R.drawable.telegram_badge;
                break;
            case "fb":
                badge = R.drawable.messenger_badge;
                break;
            case "ig":
                badge = R.drawable.instagram_badge;
                break;
            case "line":
                badge = R.drawable.line_badge;
                break;
            case "peldavik":
                badge = R.drawable.peldavik_badge;
                break;
            default:
                badge = R.drawable.custom_channel_badge;
                break;
        }
        imageView.setImageResource(badge);
    }

    /**
     * An image keyed in the cache by cacheKey (e.g. the comment's unique id), from a URL or a local
     * path.
     */
    public static void renderIcon(String url, ImageView imageView, String cacheKey) {
        renderImageMessage(url, imageView, cacheKey, false);
    }

    /**
     * Like renderIcon; with withThumbnail a remote image first shows the SDK's blurred thumbnail
     * while the full image loads.
     */
    public static void renderImageMessage(String url, ImageView imageView, String cacheKey, boolean withThumbnail) {
        if (!canLoad(imageView)) return;
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .signature(new ObjectKey(cacheKey != null ? cacheKey : ""))
                .placeholder(R.drawable.peldavik_image_placeholder)
                .error(R.drawable.peldavik_image_placeholder);
        if (withThumbnail && url != null && url.startsWith("http")) {
            request = request.thumbnail(Glide.with(imageView).load(PeldavikFileUtil.getBlurryThumbnailURL(url)));
        }
        request.into(imageView);
    }

    /**
     * The room avatar sized for the toolbar, cut to a circle.
     */
    public static void renderToolbarAvatar(Activity activity, String url, CustomTarget<Drawable> target) {
        if (!MultichannelContextUtils.isValid(activity)) return;
        int size = Math.round(TOOLBAR_AVATAR_DP * activity.getResources().getDisplayMetrics().density);
        Glide.with(activity)
                .load(url)
                .override(size, size)
                .circleCrop()
                .error(R.drawable.ic_default_avatar)
                .into(target);
    }

    /**
     * Shows the frame of a video at the given time in milliseconds, read from its URL or path off
     * the main thread. The view keeps what it shows when no frame can be read.
     */
    public static Subscription previewVideo(String url, ImageView imageView, int timeMs) {
        return showWhenRead(() -> videoFrame(url, timeMs), imageView);
    }

    /**
     * Shows the first page of a PDF document, downloaded to the cache for rendering. The view keeps
     * what it shows for any other document or on failure.
     */
    public static Subscription previewDocument(String url, ImageView imageView) {
        File cacheDir = imageView.getContext().getCacheDir();
        return showWhenRead(() -> pdfFirstPage(url, cacheDir), imageView);
    }

    /**
     * Reads the bitmap off the main thread and shows it, unless none was read or the view's
     * screen is gone.
     */
    private static Subscription showWhenRead(Callable<Bitmap> read, ImageView imageView) {
        return Observable.fromCallable(read)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    if (bitmap != null && MultichannelContextUtils.isValid(imageView.getContext())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, Throwable::printStackTrace);
    }

    private static boolean canLoad(ImageView imageView) {
        return imageView != null && MultichannelContextUtils.isValid(imageView.getContext());
    }

    private static Bitmap videoFrame(String url, int timeMs) {
        if (url == null || url.isEmpty()) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
            }
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame != null ? frame : retriever.getFrameAtTime();
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    private static Bitmap pdfFirstPage(String url, File cacheDir) {
        if (url == null || url.isEmpty()) return null;
        File file = null;
        try {
            file = File.createTempFile("document_preview", ".pdf", cacheDir);
            Request request = new Request.Builder().url(url).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                try (InputStream input = response.body().byteStream();
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            // The renderer owns the descriptor once built; it is also closed here if building fails.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                if (renderer.getPageCount() == 0) return null;
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    float scale = Math.min(2f, (float) MAX_PREVIEW_PX / Math.max(page.getWidth(), 1));
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                }
            }
        } catch (Throwable e) {
            // Not a PDF, unreachable, or no renderer on this device.
            return null;
        } finally {
            if (file != null) file.delete();
        }
    }
}
