/*
 * Describes one variant of a template, with body, header, footer, buttons, argument count and
 * approval state. Gson fills it, and it is passed between Android components as a Parcelable. Each
 * HsmTemplatesItem parcels its list of these through CREATOR, and each of these in turn parcels
 * its ButtonsItem list through ButtonsItem.CREATOR. toString is overridden so that the text form
 * of a variant comes from its language field and not from the default object text.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.util.text.LanguageUtils;

import java.util.List;

public class HsmDetailsItem implements Parcelable {

    @SerializedName("number_of_arguments")
    private final int numberOfArguments;

    @SerializedName("buttons")
    private final List<ButtonsItem> buttons;

    @SerializedName("header_default_value")
    private final String headerDefaultValue;

    @SerializedName("footer")
    private final String footer;

    @SerializedName("approval_status")
    private final int approvalStatus;

    @SerializedName("tested")
    private final boolean tested;

    @SerializedName("header_type")
    private final String headerType;

    @SerializedName("rejection_reason")
    private final String rejectionReason;

    @SerializedName("language")
    private final String language;

    @SerializedName("id")
    private final int id;

    @SerializedName("header_content")
    private final String headerContent;

    @SerializedName("content")
    private final String content;

    /**
     * Must mirror writeToParcel field for field, twelve values in the same sequence. Parcel stores
     * no names, so a single mismatch misreads every value after it.
     */
    protected HsmDetailsItem(Parcel in) {
        numberOfArguments = in.readInt();
        // A list written as null by writeTypedList comes back as null here, not as an empty list,
        // so callers of getButtons must handle null.
        buttons = in.createTypedArrayList(ButtonsItem.CREATOR);
        headerDefaultValue = in.readString();
        footer = in.readString();

        approvalStatus = in.readInt();
        // The flag travels as a byte: writeToParcel writes 1 for true and 0 for false, and here
        // any nonzero byte reads as true.
        tested = in.readByte() != 0;
        headerType = in.readString();
        rejectionReason = in.readString();

        language = in.readString();
        id = in.readInt();
        headerContent = in.readString();
        content = in.readString();
    }

    public static final Creator<HsmDetailsItem> CREATOR = new Creator<HsmDetailsItem>() {
        @Override
        public HsmDetailsItem createFromParcel(Parcel in) {
            return new HsmDetailsItem(in);
        }

        @Override
        public HsmDetailsItem[] newArray(int size) {
            return new HsmDetailsItem[size];
        }
    };

    public int getNumberOfArguments() {
        return numberOfArguments;
    }

    public List<ButtonsItem> getButtons() {
        return buttons;
    }

    public String getHeaderDefaultValue() {
        return headerDefaultValue;
    }

    public String getFooter() {
        return footer;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public boolean isTested() {
        return tested;
    }

    public String getHeaderType() {
        return headerType;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns LanguageUtils.get applied to the language field, so any text built from this object
     * shows only that result and none of the other fields.
     */
    @Override
    public String toString() {
        return LanguageUtils.get(language);
    }

    public int getId() {
        return id;
    }

    public String getHeaderContent() {
        return headerContent;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numberOfArguments);
        dest.writeTypedList(buttons);
        dest.writeString(headerDefaultValue);
        dest.writeString(footer);

        dest.writeInt(approvalStatus);
        dest.writeByte((byte) (tested ? 1 : 0));
        dest.writeString(headerType);
        dest.writeString(rejectionReason);

        dest.writeString(language);
        dest.writeInt(id);
        dest.writeString(headerContent);
        dest.writeString(content);
    }
}
