/*
 * Wraps the channel listing payload under a data key. It also defines the short source codes that
 * Data.getChannelsBySource switches on, and getAllList builds a list of those codes to iterate
 * over.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Channels {


    @SerializedName("data")
    private Data data;

    public static final String WA = "wa";
    public static final String FB = "fb";
    public static final String CUSTOM = "custom";
    public static final String IG = "ig";
    public static final String PELDAVIK = "peldavik";
    public static final String TELEGRAM = "telegram";
    public static final String WACA = "waca";
    public static final String LINE = "line";

    /**
     * Builds a new mutable list on each call, in the order LINE, FB, WA, PELDAVIK, TELEGRAM,
     * CUSTOM, IG. WACA is defined above but not added, so loops over this list never reach the
     * waca branch of getChannelsBySource.
     */
    public static List<String> getAllList() {
        List<String> list = new ArrayList<>();
        list.add(LINE);
        list.add(FB);
        list.add(WA);
        list.add(PELDAVIK);
        list.add(TELEGRAM);
        list.add(CUSTOM);
        list.add(IG);
        return list;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
