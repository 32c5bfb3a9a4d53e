// Stand-in for the chat SDK's comment model, written for this project from its callers.
// It reads the comment JSON of the chat protocol quoted at the top of stubs/server/java/stub/server/ChatApi.java and is Parcelable for Intents.
package com.peldavik.sdk.chat.core.data.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.peldavik.sdk.chat.core.PeldavikCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One chat message. Its {@link Type} is worked out from the raw protocol type, the payload and the
 * "[file] url [/file]" markup of the text.
 */
public class PeldavikComment implements Parcelable {

    /**
     * States in sending order; callers compare them with &lt; and &gt;.
     */
    public static final int STATE_FAILED = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_ON_PELDAVIK = 2;
    public static final int STATE_DELIVERED = 3;
    public static final int STATE_READ = 4;

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("m4a", "mp3", "aac", "ogg", "oga", "wav", "amr", "opus");

    public enum Type {
        TEXT, LINK, IMAGE, VIDEO, AUDIO, FILE, CONTACT, LOCATION, REPLY, BUTTONS, CARD, CAROUSEL, CUSTOM, SYSTEM_EVENT
    }

    /**
     * Receives the upload progress that {@link #setProgress(int)} records on this comment.
     */
    public interface ProgressListener {
        void onProgress(PeldavikComment peldavikComment, int percentage);
    }

    private long id = -1;
    private long commentBeforeId;
    private String uniqueId;
    private long roomId;
    private String roomName = "";
    private String message = "";
    private String rawType = "text";
    private String extraPayload = "{}";
    private JSONObject extras;
    private String senderEmail = "";
    private String sender = "";
    private String senderAvatar = "";
    private JSONObject userExtras;
    private Date time = new Date();
    private int state = STATE_SENDING;
    private boolean deleted;
    private boolean downloading;
    private boolean highlighted;
    private boolean selected;
    private int progress;
    private transient ProgressListener progressListener;

    private PeldavikComment() {
    }

    /**
     * Builds a comment from the protocol's comment JSON. Missing keys keep their defaults; a
     * missing timestamp means now.
     */
    public static PeldavikComment fromJson(JSONObject json) {
        PeldavikComment comment = new PeldavikComment();
        comment.id = json.optLong("id", -1);
        comment.commentBeforeId = json.optLong("comment_before_id", 0);
        comment.uniqueId = json.isNull("unique_temp_id") ? null : json.optString("unique_temp_id");
        comment.roomId = json.optLong("room_id");
        comment.roomName = json.optString("room_name", "");
        comment.message = json.optString("message", "");
        comment.rawType = json.optString("type", "text");
        Object payload = json.opt("payload");
        comment.extraPayload = payload == null || payload == JSONObject.NULL ? "{}" : payload.toString();
        comment.extras = json.optJSONObject("extras");
        comment.senderEmail = json.optString("email", "");
        comment.sender = json.optString("username", "");
        comment.senderAvatar = json.optString("user_avatar_url", "");
        comment.userExtras = json.optJSONObject("user_extras");
        Date parsed = parseTime(json.optString("timestamp", ""));
        comment.time = parsed != null ? parsed : new Date();
        comment.state = stateOf(json.optString("status", "sent"));
        return comment;
    }

    private static int stateOf(String status) {
        switch (status) {
            case "read":
                return STATE_READ;
            case "delivered":
                return STATE_DELIVERED;
            default:
                return STATE_ON_PELDAVIK;
        }
    }

    private static Date parseTime(String timestamp) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(timestamp);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * A new unsent comment of the current account: id -1, state sending, a fresh unique id.
     */
    private static PeldavikComment generate(long roomId, String message, String rawType, String payload) {
        PeldavikComment comment = new PeldavikComment();
        comment.uniqueId = "android_" + System.currentTimeMillis() + "_" + UUID.randomUUID();
        comment.roomId = roomId;
        comment.message = message;
        comment.rawType = rawType;
        comment.extraPayload = payload;
        PeldavikAccount account = PeldavikCore.getPeldavikAccount();
        if (account != null) {
            comment.senderEmail = account.getEmail();
            comment.sender = account.getUsername();
            comment.senderAvatar = account.getAvatar();
        }
        return comment;
    }

    public static PeldavikComment generateMessage(long roomId, String text) {
        return generate(roomId, text, "text", "{}");
    }

    /**
     * The payload url starts as the local path; the sender replaces it with the uploaded url.
     */
    public static PeldavikComment generateFileAttachmentMessage(long roomId, String filePath, String caption, String fileName) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("url", filePath);
            payload.put("file_name", fileName);
            payload.put("caption", caption == null ? "" : caption);
            payload.put("size", new java.io.File(filePath).length());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return generate(roomId, "[file] " + filePath + " [/file]", "file_attachment", payload.toString());
    }

    /**
     * A button press: the text is the button's label, the payload the button's payload.
     */
    public static PeldavikComment generatePostBackMessage(long roomId, String content, String payload) {
        return generate(roomId, content, "button_postback_response", payload == null ? "{}" : payload);
    }

    public static PeldavikComment generateReplyMessage(long roomId, String text, PeldavikComment repliedComment) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("replied_comment_id", repliedComment.getId());
            payload.put("replied_comment_message", repliedComment.getMessage());
            payload.put("replied_comment_type", repliedComment.getRawType());
            payload.put("replied_comment_payload", repliedComment.payload());
            payload.put("replied_comment_sender_email", repliedComment.getSenderEmail());
            payload.put("replied_comment_sender_username", repliedComment.getSender());
            payload.put("text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return generate(roomId, text, "reply", payload.toString());
    }

    /**
     * The payload as an object; an unparsable payload reads as empty.
     */
    private JSONObject payload() {
        try {
            return new JSONObject(extraPayload);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * The url of an attachment: the payload's url, else the url inside "[file] ... [/file]".
     */
    private String attachmentUrl() {
        if ("file_attachment".equals(rawType)) {
            String url = payload().optString("url", "");
            if (!url.isEmpty()) {
                return url;
            }
        }
        if (message != null) {
            int start = message.indexOf("[file]");
            int end = message.lastIndexOf("[/file]");
            if (start > -1 && end > start) {
                return message.substring(start + "[file]".length(), end).trim();
            }
        }
        return null;
    }

    private static Type typeOfFile(String name) {
        String path = Uri.parse(name).getPath();
        String fileName = path != null ? path : name;
        int dot = fileName.lastIndexOf('.');
        String extension = dot > -1 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return Type.IMAGE;
        } else if (VIDEO_EXTENSIONS.contains(extension)) {
            return Type.VIDEO;
        } else if (AUDIO_EXTENSIONS.contains(extension)) {
            return Type.AUDIO;
        }
        return Type.FILE;
    }

    public Type getType() {
        switch (rawType == null ? "" : rawType) {
            case "file_attachment": {
                String name = payload().optString("file_name", "");
                String url = attachmentUrl();
                return typeOfFile(!name.isEmpty() ? name : url == null ? "" : url);
            }
            case "buttons":
                return Type.BUTTONS;
            case "card":
                return Type.CARD;
            case "carousel":
                return Type.CAROUSEL;
            case "reply":
                return Type.REPLY;
            case "location":
                return Type.LOCATION;
            case "custom":
                return Type.CUSTOM;
            case "system_event":
                return Type.SYSTEM_EVENT;
            case "contact_person":
                return Type.CONTACT;
            default:
                if (isAttachment()) {
                    return typeOfFile(attachmentUrl());
                }
                if (message != null && (message.contains("http://") || message.contains("https://"))) {
                    return Type.LINK;
                }
                return Type.TEXT;
        }
    }

    public boolean isAttachment() {
        return attachmentUrl() != null;
    }

    public Uri getAttachmentUri() {
        String url = attachmentUrl();
        return url == null ? null : Uri.parse(url);
    }

    /**
     * The payload's file_name, else the last segment of the attachment url.
     */
    public String getAttachmentName() {
        String name = payload().optString("file_name", "");
        if (!name.isEmpty()) {
            return name;
        }
        String url = attachmentUrl();
        if (url == null) {
            return "";
        }
        String path = Uri.parse(url).getPath();
        String last = path != null ? path : url;
        return last.substring(last.lastIndexOf('/') + 1);
    }

    /**
     * The caption of an attachment, or the text of a reply; empty for other types.
     */
    public String getCaption() {
        if ("file_attachment".equals(rawType)) {
            return payload().optString("caption", "");
        } else if ("reply".equals(rawType)) {
            return payload().optString("text", "");
        }
        return "";
    }

    /**
     * The comment a reply quotes: the stored copy when the local store has it, otherwise one built
     * from the reply payload.
     */
    public PeldavikComment getReplyTo() {
        if (!"reply".equals(rawType)) {
            return null;
        }
        JSONObject payload = payload();
        long repliedId = payload.optLong("replied_comment_id", -1);
        List<PeldavikComment> stored = PeldavikCore.getDataStore()
                .getObservableComments(roomId, Integer.MAX_VALUE).toBlocking().first();
        for (PeldavikComment comment : stored) {
            if (comment.getId() == repliedId) {
                return comment;
            }
        }
        PeldavikComment replied = new PeldavikComment();
        replied.id = repliedId;
        replied.roomId = roomId;
        replied.roomName = roomName;
        replied.message = payload.optString("replied_comment_message", "");
        replied.rawType = payload.optString("replied_comment_type", "text");
        Object repliedPayload = payload.opt("replied_comment_payload");
        replied.extraPayload = repliedPayload == null ? "{}" : repliedPayload.toString();
        replied.senderEmail = payload.optString("replied_comment_sender_email", "");
        replied.sender = payload.optString("replied_comment_sender_username", "");
        replied.time = time;
        replied.state = STATE_ON_PELDAVIK;
        return replied;
    }

    /**
     * Location payload: name, address, latitude, longitude and optional map_url and thumbnail_url.
     */
    public PeldavikLocation getLocation() {
        JSONObject payload = payload();
        double latitude = payload.optDouble("latitude", 0);
        double longitude = payload.optDouble("longitude", 0);
        String mapUrl = payload.optString("map_url", "");
        if (mapUrl.isEmpty()) {
            mapUrl = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
        }
        return new PeldavikLocation(payload.optString("name", ""), payload.optString("address", ""),
                mapUrl, payload.optString("thumbnail_url", ""));
    }

    /**
     * True when the sender is the account that is set up in {@link PeldavikCore}.
     */
    public boolean isMyComment() {
        PeldavikAccount account = PeldavikCore.getPeldavikAccount();
        return account != null && senderEmail != null && senderEmail.equals(account.getEmail());
    }

    public long getId() {
        return id;
    }

    public long getCommentBeforeId() {
        return commentBeforeId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getMessage() {
        return message;
    }

    public String getRawType() {
        return rawType;
    }

    public void setRawType(String rawType) {
        this.rawType = rawType;
    }

    public String getExtraPayload() {
        return extraPayload;
    }

    public void setExtraPayload(String extraPayload) {
        this.extraPayload = extraPayload;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public JSONObject getUserExtras() {
        return userExtras;
    }

    public Date getTime() {
        return time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Records the upload progress and hands it to the registered listener.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Two objects are the same comment when they share the room and the unique id (the local copy
     * and the server's answer do), or, lacking a unique id, the server id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeldavikComment)) {
            return false;
        }
        PeldavikComment other = (PeldavikComment) o;
        if (roomId != other.roomId) {
            return false;
        }
        if (uniqueId != null && other.uniqueId != null) {
            return uniqueId.equals(other.uniqueId);
        }
        return id != -1 && id == other.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(roomId);
    }

    protected PeldavikComment(Parcel in) {
        id = in.readLong();
        commentBeforeId = in.readLong();
        uniqueId = in.readString();
        roomId = in.readLong();
        roomName = in.readString();
        message = in.readString();
        rawType = in.readString();
        extraPayload = in.readString();
        extras = readJson(in.readString());
        senderEmail = in.readString();
        sender = in.readString();
        senderAvatar = in.readString();
        userExtras = readJson(in.readString());
        time = new Date(in.readLong());
        state = in.readInt();
        deleted = in.readByte() != 0;
        downloading = in.readByte() != 0;
        highlighted = in.readByte() != 0;
        selected = in.readByte() != 0;
        progress = in.readInt();
    }

    private static JSONObject readJson(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(commentBeforeId);
        dest.writeString(uniqueId);
        dest.writeLong(roomId);
        dest.writeString(roomName);
        dest.writeString(message);
        dest.writeString(rawType);
        dest.writeString(extraPayload);
        dest.writeString(extras == null ? null : extras.toString());
        dest.writeString(senderEmail);
        dest.writeString(sender);
        dest.writeString(senderAvatar);
        dest.writeString(userExtras == null ? null : userExtras.toString());
        dest.writeLong(time.getTime());
        dest.writeInt(state);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (downloading ? 1 : 0));
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PeldavikComment> CREATOR = new Creator<PeldavikComment>() {
        @Override
        public PeldavikComment createFromParcel(Parcel in) {
            return new PeldavikComment(in);
        }

        @Override
        public PeldavikComment[] newArray(int size) {
            return new PeldavikComment[size];
        }
    };
}
