package com.lordera.agent.data.model.image;

/**
 * An image picked for sending, with the caption typed for it. The last entry of the preview list
 * may be the "add image" placeholder, whose path is that text.
 */
public class ImageToSend {

    private int id;
    private String path;
    private String caption;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
