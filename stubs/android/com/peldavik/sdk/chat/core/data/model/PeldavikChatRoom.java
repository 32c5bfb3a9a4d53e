// Stand-in for the chat SDK's chat room model, written for this project from its callers.
// It reads the room JSON of the chat protocol quoted at the top of stubs/server/java/stub/server/ChatApi.java and is Parcelable for Bundles.
package com.peldavik.sdk.chat.core.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat room with its options (channel, source, is_resolved, notes...), unread count, last
 * comment and participants.
 */
public class PeldavikChatRoom implements Parcelable {
    private long id;
    private String name = "";
    private String avatarUrl = "";
    private String chatType = "single";
    private JSONObject options;
    private int unreadCount;
    private PeldavikComment lastComment;
    private List<PeldavikRoomMember> member = new ArrayList<>();

    private PeldavikChatRoom() {
    }

    /**
     * Builds a room from the protocol's room JSON. "options" comes as a JSON object in a string;
     * a room without readable options gets empty ones.
     */
    public static PeldavikChatRoom fromJson(JSONObject json) {
        PeldavikChatRoom room = new PeldavikChatRoom();
        room.id = json.optLong("id");
        room.name = json.optString("name", "");
        room.avatarUrl = json.optString("avatar_url", "");
        room.chatType = json.optString("chat_type", "single");
        Object options = json.opt("options");
        if (options instanceof JSONObject) {
            room.options = (JSONObject) options;
        } else {
            room.options = readJson(options instanceof String ? (String) options : null);
            if (room.options == null) {
                room.options = new JSONObject();
            }
        }
        room.unreadCount = json.optInt("unread_count");
        JSONObject lastComment = json.optJSONObject("last_comment");
        room.lastComment = lastComment == null ? null : PeldavikComment.fromJson(lastComment);
        JSONArray participants = json.optJSONArray("participants");
        if (participants != null) {
            for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.optJSONObject(i);
                if (participant != null) {
                    JSONObject extras = participant.optJSONObject("extras");
                    room.member.add(new PeldavikRoomMember(participant.optString("email", ""),
                            participant.optString("username", ""), participant.optString("avatar_url", ""),
                            extras == null ? null : extras.toString()));
                }
            }
        }
        return room;
    }

    private static JSONObject readJson(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isGroup() {
        return "group".equals(chatType);
    }

    public JSONObject getOptions() {
        return options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public PeldavikComment getLastComment() {
        return lastComment;
    }

    public void setLastComment(PeldavikComment lastComment) {
        this.lastComment = lastComment;
    }

    public List<PeldavikRoomMember> getMember() {
        return member;
    }

    /**
     * Rooms are the same room when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PeldavikChatRoom && ((PeldavikChatRoom) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    protected PeldavikChatRoom(Parcel in) {
        id = in.readLong();
        name = in.readString();
        avatarUrl = in.readString();
        chatType = in.readString();
        options = readJson(in.readString());
        unreadCount = in.readInt();
        if (in.readByte() != 0) {
            lastComment = PeldavikComment.CREATOR.createFromParcel(in);
        }
        int members = in.readInt();
        for (int i = 0; i < members; i++) {
            member.add(new PeldavikRoomMember(in.readString(), in.readString(), in.readString(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeString(chatType);
        dest.writeString(options == null ? null : options.toString());
        dest.writeInt(unreadCount);
        dest.writeByte((byte) (lastComment != null ? 1 : 0));
        if (lastComment != null) {
            lastComment.writeToParcel(dest, flags);
        }
        dest.writeInt(member.size());
        for (PeldavikRoomMember roomMember : member) {
            dest.writeString(roomMember.getEmail());
            dest.writeString(roomMember.getUsername());
            dest.writeString(roomMember.getAvatarUrl());
            dest.writeString(roomMember.getExtras());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PeldavikChatRoom> CREATOR = new Creator<PeldavikChatRoom>() {
        @Override
        public PeldavikChatRoom createFromParcel(Parcel in) {
            return new PeldavikChatRoom(in);
        }

        @Override
        public PeldavikChatRoom[] newArray(int size) {
            return new PeldavikChatRoom[size];
        }
    };
}
