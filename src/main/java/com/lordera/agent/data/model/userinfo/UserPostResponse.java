/*
 * Holds a single DataItemTags. The field has no SerializedName, so with default Gson naming it
 * maps to the key dataItemTags.
 */
package com.lordera.agent.data.model.userinfo;

import com.lordera.agent.data.model.userinfo.tags.DataItemTags;

public class UserPostResponse {
    private DataItemTags dataItemTags;

    public void setDataItemTags(DataItemTags dataItemTags) {
        this.dataItemTags = dataItemTags;
    }

    public DataItemTags getDataItemTags() {
        return dataItemTags;
    }
}
