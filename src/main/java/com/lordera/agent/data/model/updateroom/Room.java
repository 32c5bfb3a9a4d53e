/*
 * Gson model for a room record: channel id, room id, name, avatar URL, options and type, all kept
 * as strings under room_-prefixed JSON keys. Each field has a plain getter and setter with no
 * checks, so nulls pass through unchanged.
 */
package com.lordera.agent.data.model.updateroom;

import com.google.gson.annotations.SerializedName;

public class Room{

	@SerializedName("room_channel_id")
	private String roomChannelId;

	/**
	 * This room id is a String, while TicketPayload holds room_id as an int, so moving a value
	 * between the two models needs a conversion.
	 */
	@SerializedName("room_id")
	private String roomId;

	@SerializedName("room_name")
	private String roomName;

	@SerializedName("room_avatar_url")
	private String roomAvatarUrl;

	/**
	 * The options are held as one raw string, and this class does not parse any structure inside
	 * it.
	 */
	@SerializedName("room_options")
	private String roomOptions;

	@SerializedName("room_type")
	private String roomType;

	public void setRoomChannelId(String roomChannelId){
		this.roomChannelId = roomChannelId;
	}

	public String getRoomChannelId(){
		return roomChannelId;
	}

	public void setRoomId(String roomId){
		this.roomId = roomId;
	}

	public String getRoomId(){
		return roomId;
	}

	public void setRoomName(String roomName){
		this.roomName = roomName;
	}

	public String getRoomName(){
		return roomName;
	}

	public void setRoomAvatarUrl(String roomAvatarUrl){
		this.roomAvatarUrl = roomAvatarUrl;
	}

	public String getRoomAvatarUrl(){
		return roomAvatarUrl;
	}

	public void setRoomOptions(String roomOptions){
		this.roomOptions = roomOptions;
	}

	public String getRoomOptions(){
		return roomOptions;
	}

	public void setRoomType(String roomType){
		this.roomType = roomType;
	}

	public String getRoomType(){
		return roomType;
	}
}
