/*
 * Read-only Gson holder for app-rating settings. It has no setters, so its three fields are filled
 * only by deserialization and then exposed through getters.
 */
package com.lordera.agent.data.model.apprating;

import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("ratings_app_enabled")
    private boolean ratingsAppEnabled;

    @SerializedName("date_in_string")
    private String dateInString;

    /**
     * Arrives as an int code rather than a name, and stays 0 when the key is absent.
     */
    @SerializedName("platform")
    private int platform;

    public String getDateInString() {
        return dateInString;
    }

    public boolean isRatingsAppEnabled() {
        return ratingsAppEnabled;
    }

    public int getPlatform() {
        return platform;
    }
}
