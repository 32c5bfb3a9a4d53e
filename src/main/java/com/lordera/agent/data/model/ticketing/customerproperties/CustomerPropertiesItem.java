/*
 * Holds one customer property (a numeric id, a label and a value) that Gson fills from JSON and
 * that Android components can pass to each other as a Parcelable. The parcel constructor reads an
 * int, then the label string, then the value string, matching the order writeToParcel writes them.
 * Both must change together, or the fields shift when read back. The getters turn a null label or
 * value into an empty string, so callers never see null.
 */
package com.lordera.agent.data.model.ticketing.customerproperties;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CustomerPropertiesItem implements Parcelable {

    @SerializedName("id")
    private final int id;

    @SerializedName("label")
    private final String label;

    @SerializedName("value")
    private String value;

    protected CustomerPropertiesItem(Parcel in) {
        id = in.readInt();
        label = in.readString();
        value = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    /**
     * Only value can change after creation, because id and label are final.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public static final Creator<CustomerPropertiesItem> CREATOR = new Creator<CustomerPropertiesItem>() {
        @Override
        public CustomerPropertiesItem createFromParcel(Parcel in) {
            return new CustomerPropertiesItem(in);
        }

        @Override
        public CustomerPropertiesItem[] newArray(int size) {
            return new CustomerPropertiesItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);
        dest.writeString(value);
    }
}
