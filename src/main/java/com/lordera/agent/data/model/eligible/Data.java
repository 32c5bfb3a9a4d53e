/*
 * Gson fills the "is_eligible" flag and "divisions" list from JSON; with no setters, an absent key
 * leaves false or null.
 */
package com.lordera.agent.data.model.eligible;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("is_eligible")
    private boolean isEligible;

    @SerializedName("divisions")
    private List<DivisionsItem> divisions;

    public boolean isIsEligible() {
        return isEligible;
    }

    public List<DivisionsItem> getDivisions() {
        return divisions;
    }


}
