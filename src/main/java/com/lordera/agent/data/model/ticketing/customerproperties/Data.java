/*
 * Moves a contact's properties between screens by writing its two fields into a Parcel and reading
 * them back in the same order. Gson and the repository use the no-argument constructor; Android
 * uses CREATOR and the Parcel constructor to rebuild the object on the other side.
 */
package com.lordera.agent.data.model.ticketing.customerproperties;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A contact's customer properties. The server sends the list; the repository sets the contact id
 * it asked for. Handed to the properties screen as a Parcelable.
 */
public class Data implements Parcelable {

    @SerializedName("contact_id")
    @Expose
    private int contactId;

    @SerializedName("customer_properties")
    @Expose
    private List<CustomerPropertiesItem> customerProperties;

    public Data() {
    }

    protected Data(Parcel in) {
        // Reads contactId first and then the list, the same order writeToParcel uses. Changing one
        // order without the other mixes up the fields.
        contactId = in.readInt();
        customerProperties = in.createTypedArrayList(CustomerPropertiesItem.CREATOR);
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

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public List<CustomerPropertiesItem> getCustomerProperties() {
        return customerProperties;
    }

    public void setCustomerProperties(List<CustomerPropertiesItem> customerProperties) {
        this.customerProperties = customerProperties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contactId);
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null. A missing list therefore stays null after the trip instead of becoming empty.
        dest.writeTypedList(customerProperties);
    }
}
