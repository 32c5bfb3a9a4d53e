/*
 * Carries one conversation's ids and channel labels between Android components as a Parcelable:
 * writeToParcel flattens the seven fields, and CREATOR rebuilds them through the protected Parcel
 * constructor. All fields are final, so an instance never changes after either constructor runs.
 * The write order and the read order must match exactly.
 */
package com.lordera.agent.data.model.contact.conversation;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversationDataParam implements Parcelable {
    private final int contactId;
    private final String channel;
    private final String channelBadge;
    private final String customerId;
    private final String channelName;
    private final String status;
    private final int conversationId;

    /**
     * The arguments come in a different order from the parcel layout: contact id first, then
     * conversation id, then customer id before the three channel strings. Callers pass them by
     * position, so swapping the two ints still compiles but mixes up the ids.
     */
    public ConversationDataParam(int contact_id, int conversationId, String customerId, String channel, String channel_badge, String channel_name, String status) {
        this.contactId = contact_id;
        this.conversationId = conversationId;
        this.customerId = customerId;
        this.channel = channel;
        this.channelBadge = channel_badge;
        this.channelName = channel_name;
        this.status = status;
    }

    /**
     * Reads two ints, then five strings, in the exact order writeToParcel wrote them. A Parcel has
     * no field names, so any reordering in one method must be mirrored here.
     */
    protected ConversationDataParam(Parcel in) {
        conversationId = in.readInt();
        contactId = in.readInt();
        channel = in.readString();
        channelBadge = in.readString();
        channelName = in.readString();
        customerId = in.readString();
        status = in.readString();
    }

    /**
     * Android uses this static field to recreate instances from a Parcel; newArray only allocates
     * the array.
     */
    public static final Creator<ConversationDataParam> CREATOR = new Creator<ConversationDataParam>() {
        @Override
        public ConversationDataParam createFromParcel(Parcel in) {
            return new ConversationDataParam(in);
        }

        @Override
        public ConversationDataParam[] newArray(int size) {
            return new ConversationDataParam[size];
        }
    };

    public int getContactId() {
        return contactId;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelBadge() {
        return channelBadge;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getStatus() {
        return status;
    }

    public int getConversationId() {
        return conversationId;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(conversationId);
        dest.writeInt(contactId);
        dest.writeString(channel);
        dest.writeString(channelBadge);
        dest.writeString(channelName);
        dest.writeString(customerId);
        dest.writeString(status);
    }
}
