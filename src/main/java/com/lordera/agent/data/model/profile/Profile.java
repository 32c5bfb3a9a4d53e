/*
 * Wraps the profile Gson reads from the JSON "data" key; the setter lets code build or replace it
 * without parsing.
 */
package com.lordera.agent.data.model.profile;

import com.google.gson.annotations.SerializedName;

public class Profile {
    @SerializedName("data")
    private DataProfile dataProfile;

    public void setDataProfile(DataProfile dataProfile){
        this.dataProfile = dataProfile;
    }

    public DataProfile getDataProfile(){
        return dataProfile;
    }
}
