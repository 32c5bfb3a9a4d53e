package com.lordera.agent.data.model.userinfo.tags;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A room tag. columns is set only by the tag filter, which stores tags as "id_columns_name".
 */
public class DataItemTags {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    private int columns;

    public DataItemTags() {
    }

    public DataItemTags(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Reads the tag under "data" of a create/add tag answer. Returns null when replyTags is null
     * or has no "data".
     */
    public static DataItemTags parseItemTags(JsonElement replyTags) {
        DataItemTags value = null;

        if (replyTags != null) {
            value = new Gson().fromJson(replyTags.getAsJsonObject().get("data"), DataItemTags.class);
        }
        return value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }
}
