// Stand-in for the chat SDK's REST client, written for this project from its callers.
// It speaks the chat protocol quoted at the top of stubs/server/java/stub/server/ChatApi.java over OkHttp to the server URL given to
// PeldavikCore.setupWithCustomServer.
package com.peldavik.sdk.chat.core.data.remote;

import android.net.Uri;
import android.util.Pair;

import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.model.PeldavikNonce;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSink;
import retrofit2.HttpException;
import rx.Observable;

/**
 * Each call is an Observable that runs its HTTP request on the subscribing thread. An HTTP error of
 * a chat call arrives as a {@link HttpException} (code(), message "HTTP &lt;code&gt; " with no reason phrase, and the
 * protocol's error JSON as the error body).
 */
public class PeldavikApi {
    public static final PeldavikApi INSTANCE = new PeldavikApi();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);

    /**
     * Requests are logged while the chat config's debug mode is on.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(chain -> PeldavikCore.getChatConfig().isEnableLog()
                    ? logging.intercept(chain) : chain.proceed(chain.request()))
            .build();

    /**
     * Reports progress as a whole-number percentage (0 to 100).
     */
    public interface ProgressListener {
        void onProgress(long total);
    }

    private PeldavikApi() {
    }

    public static PeldavikApi getInstance() {
        return INSTANCE;
    }

    // ---- requests -------------------------------------------------------------------------

    private static HttpUrl url(String path) {
        String base = PeldavikCore.getServerUrl();
        if (base == null) {
            throw new IllegalStateException("PeldavikCore.setupWithCustomServer was not called");
        }
        return HttpUrl.get(base.endsWith("/") ? base : base + "/").resolve(path);
    }

    /**
     * A request with the protocol's headers; sdkToken is the PELDAVIK-SDK-TOKEN to send, if any.
     */
    private static Request.Builder request(HttpUrl url, String sdkToken) {
        Request.Builder builder = new Request.Builder().url(url);
        String appId = PeldavikCore.getAppId();
        if (appId != null) {
            builder.header("PELDAVIK-APP-ID", appId);
        }
        if (sdkToken != null) {
            builder.header("PELDAVIK-SDK-TOKEN", sdkToken);
        }
        JSONObject customHeader = PeldavikCore.getCustomHeader();
        if (customHeader != null) {
            for (Iterator<String> keys = customHeader.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.header(key, customHeader.optString(key));
            }
        }
        return builder;
    }

    private static Request get(HttpUrl url) {
        return request(url, PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : null).get().build();
    }

    private static Request post(String path, JSONObject body, String sdkToken) {
        return request(url(path), sdkToken).post(RequestBody.create(JSON, body.toString())).build();
    }

    private static Request post(String path, JSONObject body) {
        return post(path, body, PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : null);
    }

    /**
     * Runs the request and returns the "results" object of a success answer.
     */
    private JSONObject call(Request request) throws IOException, JSONException {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                // No reason phrase, as over HTTP/2: the app reads a refusal as "HTTP 403 ".
                throw new HttpException(retrofit2.Response.error(ResponseBody.create(JSON, text),
                        response.newBuilder().message("").build()));
            }
            return new JSONObject(text).getJSONObject("results");
        }
    }

    private static List<PeldavikComment> comments(JSONArray array) throws JSONException {
        List<PeldavikComment> comments = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                comments.add(PeldavikComment.fromJson(array.getJSONObject(i)));
            }
        }
        return comments;
    }

    private static List<PeldavikChatRoom> rooms(JSONArray array) throws JSONException {
        List<PeldavikChatRoom> rooms = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                rooms.add(PeldavikChatRoom.fromJson(array.getJSONObject(i)));
            }
        }
        return rooms;
    }

    // ---- account (used by PeldavikCore) ---------------------------------------------------

    public Observable<PeldavikNonce> getJWTNonce() {
        return Observable.fromCallable(() ->
                new PeldavikNonce(call(get(url("api/v2/sdk/auth/nonce"))).getString("nonce")));
    }

    /**
     * Exchanges an identity token for the account JSON (with its SDK token).
     */
    public Observable<JSONObject> verifyIdentityToken(String identityToken) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("identity_token", identityToken);
            return call(post("api/v2/sdk/auth/verify_identity_token", body, null)).getJSONObject("user");
        });
    }

    /**
     * Changes the account's name and avatar; answers the account JSON.
     */
    public Observable<JSONObject> updateProfile(String name, String avatarUrl) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("name", name).put("avatar_url", avatarUrl);
            return call(post("api/v2/sdk/my_profile", body)).getJSONObject("user");
        });
    }

    public Observable<Boolean> registerDeviceToken(String deviceToken) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("device_token", deviceToken).put("device_platform", "rn");
            return call(post("api/v2/sdk/set_user_device_token", body)).optBoolean("changed");
        });
    }

    /**
     * The SDK token is taken now, so the request still carries it when the user is cleared before
     * the request runs.
     */
    public Observable<Boolean> removeDeviceToken(String deviceToken) {
        String sdkToken = PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : null;
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("device_token", deviceToken);
            return call(post("api/v2/sdk/remove_user_device_token", body, sdkToken)).optBoolean("success");
        });
    }

    /**
     * Tells the server the room is read up to the comment (used by PeldavikPusherApi.markAsRead).
     */
    Observable<Boolean> updateCommentStatus(long roomId, long lastReadId, long lastReceivedId) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("room_id", roomId)
                    .put("last_comment_read_id", lastReadId)
                    .put("last_comment_received_id", lastReceivedId);
            return call(post("api/v2/sdk/update_comment_status", body)).optBoolean("changed");
        });
    }

    // ---- rooms ------------------------------------------------------------------------------

    /**
     * One page of the account's rooms, newest last comment first. The server always sends the
     * participants and only rooms the account may see; showEmpty false drops rooms without a
     * comment.
     */
    public Observable<List<PeldavikChatRoom>> getAllChatRooms(boolean showParticipant, boolean showRemoved,
                                                              boolean showEmpty, int page, int limit) {
        return Observable.fromCallable(() -> {
            HttpUrl url = url("api/v2/sdk/user_rooms").newBuilder()
                    .addQueryParameter("page", String.valueOf(page))
                    .addQueryParameter("limit", String.valueOf(limit))
                    .build();
            List<PeldavikChatRoom> rooms = rooms(call(get(url)).optJSONArray("rooms"));
            if (!showEmpty) {
                rooms.removeIf(room -> room.getLastComment() == null);
            }
            return rooms;
        });
    }

    /**
     * The rooms of the ids that exist. The server sends participants and no removed rooms either
     * way.
     */
    public Observable<List<PeldavikChatRoom>> getChatRooms(List<Long> roomIds, boolean showRemoved, boolean showParticipant) {
        return Observable.fromCallable(() -> {
            StringBuilder ids = new StringBuilder();
            for (Long roomId : roomIds) {
                ids.append(ids.length() > 0 ? "," : "").append(roomId);
            }
            HttpUrl url = url("api/v2/sdk/rooms_info").newBuilder()
                    .addQueryParameter("room_ids", ids.toString())
                    .build();
            return rooms(call(get(url)).optJSONArray("rooms"));
        });
    }

    /**
     * The room with its last comment; fails with NoSuchElementException for an unknown id.
     */
    public Observable<PeldavikChatRoom> getChatRoomInfo(long roomId) {
        return getChatRooms(Collections.singletonList(roomId), false, true)
                .map(rooms -> {
                    if (rooms.isEmpty()) {
                        throw new NoSuchElementException("Chat room " + roomId + " not found");
                    }
                    return rooms.get(0);
                });
    }

    /**
     * The room and its 20 newest comments, newest first.
     */
    public Observable<Pair<PeldavikChatRoom, List<PeldavikComment>>> getChatRoomWithMessages(long roomId) {
        return Observable.fromCallable(() -> {
            HttpUrl url = url("api/v2/sdk/get_room_by_id").newBuilder()
                    .addQueryParameter("id", String.valueOf(roomId))
                    .build();
            JSONObject results = call(get(url));
            return new Pair<>(PeldavikChatRoom.fromJson(results.getJSONObject("room")),
                    comments(results.optJSONArray("comments")));
        });
    }

    private Observable<PeldavikComment> loadComments(long roomId, int limit, long lastCommentId, boolean after) {
        return Observable.fromCallable(() -> {
            HttpUrl url = url("api/v2/sdk/load_comments").newBuilder()
                    .addQueryParameter("room_id", String.valueOf(roomId))
                    .addQueryParameter("last_comment_id", String.valueOf(lastCommentId))
                    .addQueryParameter("after", String.valueOf(after))
                    .addQueryParameter("limit", String.valueOf(limit))
                    .build();
            return comments(call(get(url)).optJSONArray("comments"));
        }).flatMap(Observable::from);
    }

    /**
     * Comments older than the given one, newest first.
     */
    public Observable<PeldavikComment> getPreviousMessagesById(long roomId, int limit, long lastCommentId) {
        return loadComments(roomId, limit, lastCommentId, false);
    }

    /**
     * Comments newer than the given one, oldest first.
     */
    public Observable<PeldavikComment> getNextMessagesById(long roomId, int limit, long lastCommentId) {
        return loadComments(roomId, limit, lastCommentId, true);
    }

    // ---- comments ---------------------------------------------------------------------------

    /**
     * Posts the comment. The server's copy is stored and posted as a
     * {@link PeldavikCommentReceivedEvent}, so the open room and the lists see it.
     */
    public Observable<PeldavikComment> sendMessage(PeldavikComment comment) {
        return Observable.fromCallable(() -> {
            JSONObject payload;
            try {
                payload = new JSONObject(comment.getExtraPayload());
            } catch (JSONException | NullPointerException e) {
                // a postback may carry a plain string as its payload
                payload = new JSONObject().put("payload", comment.getExtraPayload());
            }
            String text = comment.getMessage();
            String url = payload.optString("url", "");
            if ("file_attachment".equals(comment.getRawType()) && !url.isEmpty()) {
                text = "[file] " + url + " [/file]";
            }
            JSONObject body = new JSONObject()
                    .put("room_id", comment.getRoomId())
                    .put("type", comment.getRawType())
                    .put("comment", text)
                    .put("payload", payload)
                    .put("extras", comment.getExtras() != null ? comment.getExtras() : new JSONObject())
                    .put("unique_temp_id", comment.getUniqueId());
            return PeldavikComment.fromJson(call(post("api/v2/sdk/post_comment", body)).getJSONObject("comment"));
        }).doOnNext(sent -> {
            PeldavikCore.getDataStore().addOrUpdate(sent);
            EventBus.getDefault().post(new PeldavikCommentReceivedEvent(sent));
        });
    }

    /**
     * Deletes the account's own comments by unique id; answers the deleted ones.
     */
    public Observable<Collection<PeldavikComment>> deleteMessages(List<String> uniqueIds) {
        return Observable.fromCallable(() -> {
            JSONObject body = new JSONObject().put("unique_ids", new JSONArray(uniqueIds));
            return comments(call(post("api/v2/sdk/delete_messages", body)).optJSONArray("comments"));
        });
    }

    // ---- files ------------------------------------------------------------------------------

    /**
     * Uploads the file as the multipart part "file" and answers the url the server serves it at.
     * Progress goes to the listener while the bytes are written.
     */
    public Observable<Uri> upload(File file, ProgressListener progressListener) {
        return Observable.fromCallable(() -> {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
            RequestBody fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return file.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    long total = file.length();
                    long written = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = new FileInputStream(file)) {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            sink.write(buffer, 0, count);
                            written += count;
                            if (progressListener != null && total > 0) {
                                progressListener.onProgress(written * 100 / total);
                            }
                        }
                    }
                }
            };
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            Request request = request(url("api/v2/sdk/upload"), PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : null)
                    .post(body).build();
            return Uri.parse(call(request).getJSONObject("file").getString("url"));
        });
    }

    /**
     * Downloads the url to the SDK's folder for the name (see
     * {@link PeldavikFileUtil#generateFilePath(String)}), reporting progress when the size is known.
     */
    public Observable<File> downloadFile(String url, String fileName, ProgressListener progressListener) {
        return Observable.fromCallable(() -> {
            Request request = request(HttpUrl.get(url), PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : null)
                    .get().build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    String text = body != null ? body.string() : "";
                    throw new HttpException(retrofit2.Response.error(ResponseBody.create(JSON, text), response));
                }
                File file = new File(PeldavikFileUtil.generateFilePath(fileName));
                long total = body.contentLength();
                long read = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        read += count;
                        if (progressListener != null && total > 0) {
                            progressListener.onProgress(read * 100 / total);
                        }
                    }
                }
                return file;
            }
        });
    }
}
