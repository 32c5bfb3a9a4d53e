package com.lordera.agent.data.model.broadcasthistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One template broadcast sent to the room's customer. The message id identifies the entry when a
 * page is merged into the list already shown.
 */
public class BroadcastLogsItem {

    @SerializedName("message_id")
    @Expose
    private String messageId;

    @SerializedName("template_name")
    @Expose
    private String templateName;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("sent_at")
    @Expose
    private String sentAt;

    /**
     * Delivery state code of the broadcast message.
     */
    @SerializedName("status")
    @Expose
    private int status;

    public String getMessageId() {
        return messageId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getMessage() {
        return message;
    }

    public String getSentAt() {
        return sentAt;
    }

    public int getStatus() {
        return status;
    }
}
