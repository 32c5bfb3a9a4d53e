package com.lordera.agent.data.model.contact.roperties;

import android.os.Parcel;

/**
 * A contact property is the same id/label/value entry as a ticketing customer property; label and
 * value read "" when absent.
 */
public class CustomerPropertiesItem extends com.lordera.agent.data.model.ticketing.customerproperties.CustomerPropertiesItem {

    /**
     * The parent's only constructor; Gson builds instances without calling it.
     */
    protected CustomerPropertiesItem(Parcel in) {
        super(in);
    }
}
