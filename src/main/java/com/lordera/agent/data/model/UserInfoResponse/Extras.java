/*
 * Wraps the user_properties list of a user-info response and returns it normalized: the getter
 * never returns null, and item keys and values that arrive null are replaced with empty strings.
 */
package com.lordera.agent.data.model.UserInfoResponse;

import com.google.gson.annotations.SerializedName;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;

import java.util.ArrayList;
import java.util.List;

public class Extras{

    @SerializedName("user_properties")
    private List<UserPropertiesItem> userProperties;

    public void setUserProperties(List<UserPropertiesItem> userProperties){
        this.userProperties = userProperties;
    }

    public List<UserPropertiesItem> getUserProperties(){
        // Lazily stores an empty list in the field, so this call and later calls return that same
        // instance instead of null.
        if (userProperties == null)
            userProperties = new ArrayList<>();

        // Mutates the stored items in place on every call. For example, an item {key: null, value:
        // "x"} comes back as {key: "", value: "x"}. Empty strings are rewritten to the same empty
        // value, so they pass through unchanged.
        for (int i = 0; i < userProperties.size(); i++) {
            UserPropertiesItem userPropertiesItem = userProperties.get(i);
            if (userPropertiesItem.getKey() == null || userPropertiesItem.getKey().isEmpty())
                userProperties.get(i).setKey("");
            if (userPropertiesItem.getValue() == null || userPropertiesItem.getValue().isEmpty())
                userProperties.get(i).setValue("");

        }
        return userProperties;
    }
}
