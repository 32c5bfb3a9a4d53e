/*
 * Holds one button of a message template, parsed by Gson from the "text", "type", "url" and
 * "phone_number" keys and passed between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel move the four strings in the same order, which lets CREATOR
 * rebuild an equal object.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ButtonsItem implements Parcelable {

    @SerializedName("text")
    private final String text;

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    @SerializedName("phone_number")
    private final String phoneNumber;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * alone would shift every string into the wrong field.
     */
    protected ButtonsItem(Parcel in) {
        text = in.readString();
        type = in.readString();
        url = in.readString();
        phoneNumber = in.readString();
    }

    public static final Creator<ButtonsItem> CREATOR = new Creator<ButtonsItem>() {
        @Override
        public ButtonsItem createFromParcel(Parcel in) {
            return new ButtonsItem(in);
        }

        @Override
        public ButtonsItem[] newArray(int size) {
            return new ButtonsItem[size];
        }
    };

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(phoneNumber);
    }
}
