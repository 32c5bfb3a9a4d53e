/*
 * Holds a channel's credit, quota and free-session figures as parsed by Gson, and carries them
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must handle
 * the five fields in one fixed sequence: credits, quota, freeSession, channelId, then the server
 * flag. CREATOR rebuilds instances by reading that sequence back.
 */
package com.lordera.agent.data.model.wapricing.credits;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WaCreditsData implements Parcelable{
    /**
     * Amounts stay as the server's strings here, while CurrentBalance parses the same keys as
     * floats.
     */
    @SerializedName("credits")
    private final String credits;
    @SerializedName("quota")
    private final String quota;
    @SerializedName("free_session")
    private final String freeSession;
    @SerializedName("channel_id")
    private final int channelId;
    /**
     * Keeps the server's is_peldavik_server key; the getter for it is named isIsPeldavikServer.
     */
    @SerializedName("is_peldavik_server")
    private final boolean isPeldavikServer;

    protected WaCreditsData(Parcel in) {
        credits = in.readString();
        quota = in.readString();
        freeSession = in.readString();
        channelId = in.readInt();
        // Any nonzero value read back counts as true.
        isPeldavikServer = in.readByte() != 0;
    }

    public static final Creator<WaCreditsData> CREATOR = new Creator<WaCreditsData>() {
        @Override
        public WaCreditsData createFromParcel(Parcel in) {
            return new WaCreditsData(in);
        }

        @Override
        public WaCreditsData[] newArray(int size) {
            return new WaCreditsData[size];
        }
    };

    public String getCredits() {
        return credits;
    }

    public String getQuota() {
        return quota;
    }

    public String getFreeSession() {
        return freeSession;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isIsPeldavikServer() {
        return isPeldavikServer;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read in the Parcel constructor
        dest.writeString(credits);
        dest.writeString(quota);
        dest.writeString(freeSession);
        dest.writeInt(channelId);
        dest.writeBoolean(isPeldavikServer);
    }
}
