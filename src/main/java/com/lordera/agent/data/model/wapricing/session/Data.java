/*
 * Describes one Wa session for a user on a channel, parsed from JSON by Gson and carried between
 * Android components as a Parcelable. The parcel order differs from the field order. The
 * constructor and writeToParcel both use isExpired, waUserId, expiredAt, sessionCategory, then
 * channelId, so a change to one must be mirrored in the other.
 */
package com.lordera.agent.data.model.wapricing.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Data implements Parcelable {
    @SerializedName("is_expired")
    private boolean isExpired;
    @SerializedName("wa_user_id")
    private String waUserId;
    /**
     * Kept as the server's string; this class does not parse it into a time.
     */
    @SerializedName("expired_at")
    private String expiredAt;
    @SerializedName("channel_id")
    private int channelId;
    @SerializedName("session_category")
    private String sessionCategory;

    public boolean isIsExpired() {
        return isExpired;
    }

    public String getWaUserId() {
        return waUserId;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getSessionCategory() {
        return sessionCategory;
    }

    protected Data(Parcel in) {
        isExpired = in.readByte() != 0;
        waUserId = in.readString();
        expiredAt = in.readString();
        sessionCategory = in.readString();
        channelId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a byte 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (isExpired ? 1 : 0));
        dest.writeString(waUserId);
        dest.writeString(expiredAt);
        dest.writeString(sessionCategory);
        dest.writeInt(channelId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
