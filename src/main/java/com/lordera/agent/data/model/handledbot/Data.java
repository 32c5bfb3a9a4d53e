/*
 * Gson-mapped record of a room's bot-handling state and its user details, exposed through plain
 * getter and setter pairs with no logic of their own. Absent JSON keys leave strings and extras
 * null, booleans false and ints 0, so callers cannot tell a missing id from zero.
 */
package com.lordera.agent.data.model.handledbot;

import com.google.gson.annotations.SerializedName;

public class Data {

	@SerializedName("room_id")
	private String roomId;

	/**
	 * Timestamps stay raw strings; nothing here parses or checks their format.
	 */
	@SerializedName("created_at")
	private String createdAt;

	/**
	 * Declared as Object, so Gson builds generic maps, lists, strings, numbers or booleans from
	 * whatever arrives; callers must check the runtime type before use.
	 */
	@SerializedName("extras")
	private Object extras;

	@SerializedName("source")
	private String source;

	@SerializedName("is_handled_by_bot")
	private boolean isHandledByBot;

	@SerializedName("check_wa_contact")
	private boolean checkWaContact;

	@SerializedName("has_no_message")
	private boolean hasNoMessage;

	@SerializedName("user_avatar_url")
	private String userAvatarUrl;

	@SerializedName("updated_at")
	private String updatedAt;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("name")
	private String name;

	/**
	 * id and appId are ints, so a JSON number outside the int range makes Gson fail the parse
	 * instead of truncating it.
	 */
	@SerializedName("id")
	private int id;

	@SerializedName("start_service_comment_id")
	private String startServiceCommentId;

	@SerializedName("app_id")
	private int appId;

	public void setRoomId(String roomId){
		this.roomId = roomId;
	}

	public String getRoomId(){
		return roomId;
	}

	public void setCreatedAt(String createdAt){
		this.createdAt = createdAt;
	}

	public String getCreatedAt(){
		return createdAt;
	}

	public void setExtras(Object extras){
		this.extras = extras;
	}

	public Object getExtras(){
		return extras;
	}

	public void setSource(String source){
		this.source = source;
	}

	public String getSource(){
		return source;
	}

	public void setIsHandledByBot(boolean isHandledByBot){
		this.isHandledByBot = isHandledByBot;
	}

	/**
	 * The getter keeps the doubled "Is" from the field name; callers use isIsHandledByBot as
	 * written.
	 */
	public boolean isIsHandledByBot(){
		return isHandledByBot;
	}

	public void setCheckWaContact(boolean checkWaContact){
		this.checkWaContact = checkWaContact;
	}

	public boolean isCheckWaContact(){
		return checkWaContact;
	}

	public void setHasNoMessage(boolean hasNoMessage){
		this.hasNoMessage = hasNoMessage;
	}

	public boolean isHasNoMessage(){
		return hasNoMessage;
	}

	public void setUserAvatarUrl(String userAvatarUrl){
		this.userAvatarUrl = userAvatarUrl;
	}

	public String getUserAvatarUrl(){
		return userAvatarUrl;
	}

	public void setUpdatedAt(String updatedAt){
		this.updatedAt = updatedAt;
	}

	public String getUpdatedAt(){
		return updatedAt;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}

	public String getUserId(){
		return userId;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	public void setStartServiceCommentId(String startServiceCommentId){
		this.startServiceCommentId = startServiceCommentId;
	}

	public String getStartServiceCommentId(){
		return startServiceCommentId;
	}

	public void setAppId(int appId){
		this.appId = appId;
	}

	public int getAppId(){
		return appId;
	}
}
