package com.lordera.agent.util.message;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.lordera.agent.common.Action;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Reads the attachment of a chat comment: its URL, name and payload, whether it is an image, audio
 * or sticker, its local copy and its media duration. Attachment messages look like
 * "[file] https://host/name.ext [/file]" and stickers like "[sticker] url [/sticker]". The
 * asynchronous lookups of one instance are cancelled together by onDetach.
 */
public class MessageFileUtils {

    private static final String FILE_START = "[file]";
    private static final String FILE_END = "[/file]";
    private static final String STICKER_START = "[sticker]";
    private static final String STICKER_END = "[/sticker]";

    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "amr", "flac", "weba");

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static boolean isImage(String message) {
        return PeldavikFileUtil.isImage(lastSegment(between(message, FILE_START, FILE_END)));
    }

    public static boolean isAudioFile(String message) {
        return AUDIO_EXTENSIONS.contains(PeldavikFileUtil.getExtension(lastSegment(between(message, FILE_START, FILE_END))));
    }

    public static boolean isSticker(String message) {
        return message != null && message.contains(STICKER_START) && message.contains(STICKER_END);
    }

    /**
     * The attachment URL: the payload "url", else the URL in the message text, else "".
     */
    public String getFileAttachment(PeldavikComment comment) {
        String url = payloadOf(comment.getExtraPayload()).optString("url", "");
        if (url.isEmpty()) url = between(comment.getMessage(), FILE_START, FILE_END);
        return url;
    }

    public String getStickerAttachment(PeldavikComment comment) {
        String url = between(comment.getMessage(), STICKER_START, STICKER_END);
        return url.isEmpty() ? payloadOf(comment.getExtraPayload()).optString("url", "") : url;
    }

    /**
     * The payload "file_name", else the comment's attachment name, else the last segment of the URL.
     */
    public String getFileName(PeldavikComment comment) {
        String name = payloadOf(comment.getExtraPayload()).optString("file_name", "");
        if (name.isEmpty() && comment.getAttachmentName() != null) name = comment.getAttachmentName();
        if (name.isEmpty()) name = lastSegment(getFileAttachment(comment));
        return name;
    }

    /**
     * Hands every payload value over as text, right away. "file_name", "file_url" (from "url")
     * and "caption" are always present, empty when the payload lacks them.
     */
    public void getPayload(String extraPayload, Action<Map<String, String>> action) {
        JSONObject payload = payloadOf(extraPayload);
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, payload.isNull(key) ? "" : payload.opt(key).toString());
        }
        putIfAbsent(values, "file_url", values.get("url"));
        putIfAbsent(values, "file_name", "");
        putIfAbsent(values, "caption", "");
        action.call(values);
    }

    /**
     * Delivers, on the main thread, the URI of the comment's downloaded copy, or null when there
     * is none.
     */
    public void fileToUri(long commentId, Action<Throwable> onError, Action<Uri> onSuccess) {
        subscriptions.add(Observable.fromCallable(() -> {
                    File file = PeldavikCore.getDataStore().getLocalPath(commentId);
                    return file != null && file.exists() ? Uri.fromFile(file) : null;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call));
    }

    /**
     * Downloads the attachment under the last segment of its URL, into the shared Documents
     * folder from Android Q on and through the SDK before that, and records it as the comment's
     * local copy. Progress is a percentage on the main thread.
     */
    public void downloadFile(PeldavikComment comment, Action<Integer> onProgress, Action<Uri> onSuccess,
                             Action<Throwable> onError) {
        String url = getFileAttachment(comment);
        String fileName = lastSegment(url);
        PeldavikApi.ProgressListener listener = progress ->
                PeldavikAndroidUtil.runOnUIThread(() -> onProgress.call((int) progress));
        Observable<File> download = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MultichannelFileUtils.downloadFile(Environment.DIRECTORY_DOCUMENTS, url, fileName, listener)
                : PeldavikApi.getInstance().downloadFile(url, fileName, listener);
        subscriptions.add(download
                .doOnNext(file -> {
                    PeldavikCore.getDataStore().addOrUpdateLocalPath(comment.getRoomId(), comment.getId(), file.getAbsolutePath());
                    PeldavikFileUtil.notifySystem(file);
                })
                .map(Uri::fromFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call));
    }

    /**
     * Duration in milliseconds, on the main thread: the comment's extras "media_duration" when set,
     * else read from the media itself (the local file, or the remote URL) and then stored in the
     * extras. 0 when it cannot be read.
     */
    public static Subscription getMediaDuration(boolean isLocal, PeldavikComment comment, Uri uri,
                                                Action<Integer> action) {
        return Observable.fromCallable(() -> {
                    JSONObject extras = comment.getExtras();
                    int duration = extras != null ? extras.optInt("media_duration", 0) : 0;
                    if (duration <= 0 && uri != null) {
                        duration = readDuration(isLocal, uri);
                        if (duration > 0 && extras != null) {
                            extras.put("media_duration", duration);
                        }
                    }
                    return duration;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action::call, Throwable::printStackTrace);
    }

    public void onDetach() {
        subscriptions.clear();
    }

    private static int readDuration(boolean isLocal, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = uri.getScheme();
            if (isLocal || scheme == null || "file".equals(scheme)) {
                retriever.setDataSource(uri.getPath());
            } else if ("content".equals(scheme)) {
                retriever.setDataSource(PeldavikCore.getApps(), uri);
            } else {
                retriever.setDataSource(uri.toString(), new HashMap<>());
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static JSONObject payloadOf(String extraPayload) {
        if (extraPayload == null || extraPayload.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(extraPayload);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The trimmed text between the last start tag and the end tag after it, or "" when either is
     * missing.
     */
    private static String between(String message, String startTag, String endTag) {
        if (message == null) return "";
        int start = message.lastIndexOf(startTag);
        if (start == -1) return "";
        int end = message.indexOf(endTag, start + startTag.length());
        if (end == -1) return "";
        return message.substring(start + startTag.length(), end).trim();
    }

    /**
     * The name at the end of a URL or path, without any query.
     */
    private static String lastSegment(String url) {
        if (url == null) return "";
        String path = url;
        int query = path.indexOf('?');
        if (query != -1) path = path.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void putIfAbsent(Map<String, String> values, String key, String value) {
        if (values.get(key) == null) values.put(key, value != null ? value : "");
    }
}
