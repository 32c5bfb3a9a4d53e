/*
 * Holds one list per channel type as parsed from the channel listing JSON, each under its own
 * *_channels key, with a getter and setter for each. getChannelsBySource maps a source code from
 * Channels onto the matching list, so callers can handle every channel type through one generic
 * call. The returned lists are the same objects held in the fields, so changes made through a
 * returned list show up in this object.
 */
package com.lordera.agent.data.model.channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("wa_channels")
    private List<WaChannelsItem> waChannels;

    @SerializedName("ig_channels")
    private List<IgChannelsItem> igChannels;

    @SerializedName("peldavik_channels")
    private List<PeldavikChannelsItem> peldavikChannels;

    @SerializedName("fb_channels")
    private List<FbChannelsItem> fbChannels;

    @SerializedName("custom_channels")
    private List<CustomChannelsItem> customChannels;

    @SerializedName("telegram_channels")
    private List<TelegramChannelsItem> telegramChannels;

    @SerializedName("line_channels")
    private List<LineChannelsItem> lineChannels;

    @SerializedName("waca_channels")
    private List<WacaChannelItem> wacaChannels;

    public List<LineChannelsItem> getLineChannels() {
        return lineChannels;
    }

    public void setLineChannels(List<LineChannelsItem> lineChannels) {
        this.lineChannels = lineChannels;
    }

    public List<WacaChannelItem> getWacaChannels() {
        return wacaChannels;
    }

    public void setWacaChannels(List<WacaChannelItem> wacaChannels) {
        this.wacaChannels = wacaChannels;
    }

    public List<TelegramChannelsItem> getTelegramChannels() {
        return telegramChannels;
    }

    public void setTelegramChannels(List<TelegramChannelsItem> telegramChannels) {
        this.telegramChannels = telegramChannels;
    }

    public void setPeldavikChannels(List<PeldavikChannelsItem> peldavikChannels) {
        this.peldavikChannels = peldavikChannels;
    }

    public List<PeldavikChannelsItem> getPeldavikChannels() {
        return peldavikChannels;
    }

    public void setFbChannels(List<FbChannelsItem> fbChannels) {
        this.fbChannels = fbChannels;
    }

    public List<FbChannelsItem> getFbChannels() {
        return fbChannels;
    }

    public void setWaChannels(List<WaChannelsItem> waChannels) {
        this.waChannels = waChannels;
    }

    public List<WaChannelsItem> getWaChannels() {
        return waChannels;
    }

    public List<CustomChannelsItem> getCustomChannels() {
        return customChannels;
    }

    public void setCustomChannels(List<CustomChannelsItem> customChannels) {
        this.customChannels = customChannels;
    }

    public List<IgChannelsItem> getIgChannels() {
        return igChannels;
    }

    public void setIgChannels(List<IgChannelsItem> igChannels) {
        this.igChannels = igChannels;
    }


    /**
     * The caller's assignment target fixes T and the cast is unchecked. Asking for a list type
     * that doesn't match the source compiles, but fails with ClassCastException once an element is
     * used as the wrong class. Example: getChannelsBySource(Channels.WA) assigned to
     * List<WaChannelsItem> returns waChannels as is.
     */
    public <U extends BaseChannelsItem,T extends List<U>> T getChannelsBySource(String value){
        // A switch on a String calls value.hashCode, so a null source throws NullPointerException
        // here; matching is exact and case-sensitive, so "WA" falls through.
        switch (value){
            case Channels.WA :
                return (T) getWaChannels();
            case Channels.LINE :
                return (T) getLineChannels();
            case Channels.FB :
                return (T) getFbChannels();
            case Channels.WACA:
                return (T) getWacaChannels();
            case Channels.IG :
                return (T) getIgChannels();
            case Channels.CUSTOM:
                return (T) getCustomChannels();
            case Channels.PELDAVIK:
                return (T) getPeldavikChannels();
            case Channels.TELEGRAM:
                return (T) getTelegramChannels();
        }
        // Reached for any code other than the eight constants; a matched source whose list Gson
        // never set also returns null, so callers get null in both cases.
        return null;
    }

}
