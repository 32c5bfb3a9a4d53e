/*
 * Gson fills the six text fields by key name and never sets selected, which changes only through
 * setSelected.
 */
package com.lordera.agent.data.model.predefinedMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One predefined message (a card with a link button) of the list the predefined URL returns.
 * selected is local list state only.
 */
public class PredefinedResponse {

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("subtitle")
    @Expose
    private String subtitle;

    @SerializedName("description")
    @Expose
    private String description;

    /**
     * The getters keep the underscore names of image_url and button_text; Gson binds fields, so
     * renaming the getters changes nothing in parsing.
     */
    @SerializedName("image_url")
    @Expose
    private String image_url;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("button_text")
    @Expose
    private String button_text;

    private boolean selected;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getUrl() {
        return url;
    }

    public String getButton_text() {
        return button_text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
