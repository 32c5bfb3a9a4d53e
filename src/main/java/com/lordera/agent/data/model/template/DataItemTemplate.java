package com.lordera.agent.data.model.template;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A chat template, typed as "/command" to insert its message. messageEmpty is only set on the
 * local placeholder row shown when no command matches: it holds the typed text.
 */
public class DataItemTemplate {

    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("command")
    @Expose
    private String command;

    @SerializedName("message")
    @Expose
    private String message;

    private String messageEmpty;

    public DataItemTemplate(int id, String message, String messageEmpty) {
        this.id = id;
        this.message = message;
        this.messageEmpty = messageEmpty;
    }

    public long getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageEmpty() {
        return messageEmpty;
    }
}
