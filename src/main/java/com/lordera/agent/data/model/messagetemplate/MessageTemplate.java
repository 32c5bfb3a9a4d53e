package com.lordera.agent.data.model.messagetemplate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Serves both levels of the 24-hour template answer: the response itself (its "data" holding
 * hsm_quota, enabled and hsm_template) and the hsm_template inside it (id and hsm_details).
 */
public class MessageTemplate {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("hsm_details")
    @Expose
    private List<MessageTemplateDetailsItem> hsmDetails;

    public Data getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public List<MessageTemplateDetailsItem> getHsmDetails() {
        return hsmDetails;
    }
}
