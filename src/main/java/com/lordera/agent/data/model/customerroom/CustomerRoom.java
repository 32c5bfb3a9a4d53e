/*
 * Carries one room of the customer list between screens. Gson fills the server fields and the
 * repository adds the derived display times. Parcelable writes every field, server and local
 * alike, in one fixed order, so a room survives an Intent or saved state whole. Identity is the
 * numeric id alone, so updates made through the setters never change which list row a room
 * matches.
 */
package com.lordera.agent.data.model.customerroom;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A customer room as the REST backend lists it. id is the backend's record id, roomId the chat
 * room id as a string. time, timeStamp and waRoomTime are not sent by the server: the repository
 * fills them from the timestamps for the list.
 */
public class CustomerRoom implements Parcelable {

    /**
     * The only field equals and hashCode use; it is a long, so it is compared with == rather than
     * equals.
     */
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("room_id")
    @Expose
    private String roomId;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("user_id")
    @Expose
    private String userId;

    @SerializedName("user_avatar_url")
    @Expose
    private String userAvatarUrl;

    @SerializedName("source")
    @Expose
    private String source;

    /**
     * 0 when channel_id is absent, since an int cannot be null.
     */
    @SerializedName("channel_id")
    @Expose
    private int channelId;

    @SerializedName("channel_name")
    @Expose
    private String channelName;

    /**
     * Null when the room's customer has no contact record.
     */
    @SerializedName("contact_id")
    @Expose
    private Integer contactId;

    @SerializedName("room_badge")
    @Expose
    private String roomBadge;

    /**
     * "group" marks a WhatsApp group. The list code reads it for every WhatsApp room without a
     * null check, as it reads source for every room.
     */
    @SerializedName("room_type")
    @Expose
    private String roomType;

    @SerializedName("last_comment_sender")
    @Expose
    private String lastCommentSender;

    /**
     * "customer", "agent", "admin" or "system".
     */
    @SerializedName("last_comment_sender_type")
    @Expose
    private String lastCommentSenderType;

    @SerializedName("last_comment_text")
    @Expose
    private String lastCommentText;

    @SerializedName("last_comment_timestamp")
    @Expose
    private String lastCommentTimestamp;

    @SerializedName("last_customer_timestamp")
    @Expose
    private String lastCustomerTimestamp;

    @SerializedName("is_handled_by_bot")
    @Expose
    private boolean isHandledByBot;

    @SerializedName("is_waiting")
    @Expose
    private boolean isWaiting;

    @SerializedName("is_resolved")
    @Expose
    private boolean isResolved;

    private String time;
    private long timeStamp;
    private int waRoomTime;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a parcel holds no names, so
     * adding, removing or swapping a field on one side only makes every later read pick up the
     * wrong value.
     */
    protected CustomerRoom(Parcel in) {
        id = in.readLong();
        roomId = in.readString();
        name = in.readString();
        userId = in.readString();
        userAvatarUrl = in.readString();
        source = in.readString();
        channelId = in.readInt();
        channelName = in.readString();
        // readValue restores a null contact id, which readInt could not; it pairs with writeValue,
        // which writes a type tag before the value.
        contactId = (Integer) in.readValue(Integer.class.getClassLoader());
        roomBadge = in.readString();
        roomType = in.readString();
        lastCommentSender = in.readString();
        lastCommentSenderType = in.readString();
        lastCommentText = in.readString();
        lastCommentTimestamp = in.readString();
        lastCustomerTimestamp = in.readString();
        // Booleans travel as one byte each: any nonzero byte is true, matching the 1 or 0 written.
        isHandledByBot = in.readByte() != 0;
        isWaiting = in.readByte() != 0;
        isResolved = in.readByte() != 0;
        // The local display fields are parceled too, so a room opened elsewhere keeps the times
        // the list worked out.
        time = in.readString();
        timeStamp = in.readLong();
        waRoomTime = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a CustomerRoom from a parcel, so it
     * must stay public, static and of this type.
     */
    public static final Creator<CustomerRoom> CREATOR = new Creator<CustomerRoom>() {
        @Override
        public CustomerRoom createFromParcel(Parcel in) {
            return new CustomerRoom(in);
        }

        @Override
        public CustomerRoom[] newArray(int size) {
            // Returns an array of the given size filled with nulls, for the framework to fill.
            return new CustomerRoom[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public String getSource() {
        return source;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getContactId() {
        return contactId;
    }

    public String getRoomBadge() {
        return roomBadge;
    }

    public String getRoomType() {
        return roomType;
    }

    public String getLastCommentSender() {
        return lastCommentSender;
    }

    public String getLastCommentSenderType() {
        return lastCommentSenderType;
    }

    /**
     * Because equals ignores every field but id, a room changed through these setters still
     * matches its old row in a list.
     */
    public void setLastCommentSenderType(String lastCommentSenderType) {
        this.lastCommentSenderType = lastCommentSenderType;
    }

    public String getLastCommentText() {
        return lastCommentText;
    }

    public void setLastCommentText(String lastCommentText) {
        this.lastCommentText = lastCommentText;
    }

    public String getLastCommentTimestamp() {
        return lastCommentTimestamp;
    }

    public void setLastCommentTimestamp(String lastCommentTimestamp) {
        this.lastCommentTimestamp = lastCommentTimestamp;
    }

    public String getLastCustomerTimestamp() {
        return lastCustomerTimestamp;
    }

    public boolean isHandledByBot() {
        return isHandledByBot;
    }

    /**
     * The doubled prefix follows the is_waiting key name.
     */
    public boolean isIsWaiting() {
        return isWaiting;
    }

    public void setIsWaiting(boolean isWaiting) {
        this.isWaiting = isWaiting;
    }

    public boolean isResolved() {
        return isResolved;
    }

    public void setIsResolved(boolean isResolved) {
        this.isResolved = isResolved;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getWaRoomTime() {
        return waRoomTime;
    }

    public void setWaRoomTime(int waRoomTime) {
        this.waRoomTime = waRoomTime;
    }

    /**
     * The same room, whatever its state: the list adapters find and replace a room's row by equals.
     */
    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so this reads as "the same object, or a CustomerRoom with the
        // same id"; null fails instanceof and gives false. Two copies of room id 42, one resolved
        // and one not, are equal.
        return this == o || o instanceof CustomerRoom && ((CustomerRoom) o).id == id;
    }

    @Override
    public int hashCode() {
        // Long.hashCode(id) is (int) (id ^ (id >>> 32)), so equal ids give equal hashes, as
        // HashMap and HashSet need; id 42 hashes to 42.
        return Long.hashCode(id);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(roomId);
        dest.writeString(name);
        dest.writeString(userId);
        dest.writeString(userAvatarUrl);
        dest.writeString(source);
        dest.writeInt(channelId);
        dest.writeString(channelName);
        // writeValue, not writeInt, so a null contact id survives the round trip.
        dest.writeValue(contactId);
        dest.writeString(roomBadge);
        dest.writeString(roomType);
        dest.writeString(lastCommentSender);
        dest.writeString(lastCommentSenderType);
        dest.writeString(lastCommentText);
        dest.writeString(lastCommentTimestamp);
        dest.writeString(lastCustomerTimestamp);
        dest.writeByte((byte) (isHandledByBot ? 1 : 0));
        dest.writeByte((byte) (isWaiting ? 1 : 0));
        dest.writeByte((byte) (isResolved ? 1 : 0));
        dest.writeString(time);
        dest.writeLong(timeStamp);
        dest.writeInt(waRoomTime);
    }
}
