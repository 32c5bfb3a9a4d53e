/*
 * One template of the response, with identity, channel, category, type and its list of
 * HsmDetailsItem variants. Gson parses it, and it is parceled to pass between Android components.
 * writeToParcel writes the scalars and then the variant list, and the Parcel constructor reads
 * them back in that same order, delegating each variant to HsmDetailsItem.CREATOR.
 */
package com.lordera.agent.data.model.wapricing.broadcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HsmTemplatesItem implements Parcelable {

	@SerializedName("id")
	private int id = 0;

	@SerializedName("channel_name")
	private String channelName;

	@SerializedName("name")
	private String name;

	@SerializedName("namespace")
	private String namespace;

	@SerializedName("channel_id")
	private int channelId;

	@SerializedName("category")
	private String category;

	@SerializedName("type")
	private int type;

	@SerializedName("hsm_details")
	private List<HsmDetailsItem> hsmDetails;

	protected HsmTemplatesItem(Parcel in) {
		id = in.readInt();
		name = in.readString();
		channelName = in.readString();
		channelId = in.readInt();
		namespace = in.readString();

		category = in.readString();
		type = in.readInt();
		hsmDetails = in.createTypedArrayList(HsmDetailsItem.CREATOR);
	}

	public static final Creator<HsmTemplatesItem> CREATOR = new Creator<HsmTemplatesItem>() {
		@Override
		public HsmTemplatesItem createFromParcel(Parcel in) {
			return new HsmTemplatesItem(in);
		}

		@Override
		public HsmTemplatesItem[] newArray(int size) {
			return new HsmTemplatesItem[size];
		}
	};

	/**
	 * Builds an item that carries only a name. Its id is 0, every other field is null or 0, and
	 * its text form is just that name.
	 */
	public HsmTemplatesItem(String name){
		this.name = name;
	}

	public String getChannelName() {
		return channelName;
	}

	public List<HsmDetailsItem> getHsmDetails() {
		return hsmDetails;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public int getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public int getType() {
		return type;
	}

	public int getChannelId() {
		return channelId;
	}

	/**
	 * Returns the raw name, which is null when neither the JSON nor the parcel supplied one.
	 */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(channelName);
		dest.writeInt(channelId);

		dest.writeString(namespace);
		dest.writeString(category);
		dest.writeInt(type);
		dest.writeTypedList(hsmDetails);
	}

}
