/*
 * Maps one record returned in an availability response onto fields with Gson, with a nested App
 * read from the "app" key and a plain getter and setter per field. No method validates or
 * transforms anything; each getter returns the field exactly as Gson or a setter left it.
 */
package com.lordera.agent.data.model.setavailability;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data{

	@SerializedName("app")
	private App app;

	/**
	 * Each rule element is typed Object, so Gson fills the list with generic values, such as maps
	 * for JSON objects and Doubles for numbers; [1, 2] reads as 1.0 and 2.0.
	 */
	@SerializedName("assigned_rules")
	private List<Object> assignedRules;

	@SerializedName("notifications_room_id")
	private String notificationsRoomId;

	/**
	 * An Object field, so a JSON null leaves it null and a token string arrives as a String that
	 * must be cast before use.
	 */
	@SerializedName("direct_login_token")
	private Object directLoginToken;

	@SerializedName("sdk_key")
	private String sdkKey;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("id")
	private int id;

	/**
	 * Like the other keys and tokens here, this is stored and returned without change, and default
	 * Gson serialization writes it back out.
	 */
	@SerializedName("authentication_token")
	private String authenticationToken;

	@SerializedName("qismo_key")
	private String qismoKey;

	@SerializedName("is_verified")
	private boolean isVerified;

	/**
	 * A primitive, so a response without the key reads as not available rather than unknown.
	 */
	@SerializedName("is_available")
	private boolean isAvailable;

	@SerializedName("bubble_color")
	private String bubbleColor;

	@SerializedName("email")
	private String email;

	@SerializedName("avatar_url")
	private String avatarUrl;

	@SerializedName("sdk_email")
	private String sdkEmail;

	@SerializedName("type_as_string")
	private String typeAsString;

	@SerializedName("name")
	private String name;

	@SerializedName("updated_at")
	private String updatedAt;

	/**
	 * type and typeAsString arrive separately and nothing here keeps them in step, so setting one
	 * leaves the other unchanged.
	 */
	@SerializedName("type")
	private int type;

	@SerializedName("app_id")
	private int appId;

	public void setApp(App app){
		this.app = app;
	}

	public App getApp(){
		return app;
	}

	public void setTypeAsString(String typeAsString){
		this.typeAsString = typeAsString;
	}

	public String getTypeAsString(){
		return typeAsString;
	}

	public void setAuthenticationToken(String authenticationToken){
		this.authenticationToken = authenticationToken;
	}

	public String getAuthenticationToken(){
		return authenticationToken;
	}

	public void setCreatedAt(String createdAt){
		this.createdAt = createdAt;
	}

	public String getCreatedAt(){
		return createdAt;
	}

	public void setType(int type){
		this.type = type;
	}

	public int getType(){
		return type;
	}

	public void setIsVerified(boolean isVerified){
		this.isVerified = isVerified;
	}

	public boolean isIsVerified(){
		return isVerified;
	}

	public void setIsAvailable(boolean isAvailable){
		this.isAvailable = isAvailable;
	}

	public boolean isIsAvailable(){
		return isAvailable;
	}

	public void setUpdatedAt(String updatedAt){
		this.updatedAt = updatedAt;
	}

	public String getUpdatedAt(){
		return updatedAt;
	}

	public void setAvatarUrl(String avatarUrl){
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarUrl(){
		return avatarUrl;
	}

	public void setAssignedRules(List<Object> assignedRules){
		this.assignedRules = assignedRules;
	}

	/**
	 * Returns the list object itself, so changes a caller makes to it show through in this
	 * instance.
	 */
	public List<Object> getAssignedRules(){
		return assignedRules;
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

	public void setSdkEmail(String sdkEmail){
		this.sdkEmail = sdkEmail;
	}

	public String getSdkEmail(){
		return sdkEmail;
	}

	public void setSdkKey(String sdkKey){
		this.sdkKey = sdkKey;
	}

	public String getSdkKey(){
		return sdkKey;
	}

	public void setQismoKey(String qismoKey){
		this.qismoKey = qismoKey;
	}

	public String getQismoKey(){
		return qismoKey;
	}

	public void setDirectLoginToken(Object directLoginToken){
		this.directLoginToken = directLoginToken;
	}

	public Object getDirectLoginToken(){
		return directLoginToken;
	}

	public void setAppId(int appId){
		this.appId = appId;
	}

	public int getAppId(){
		return appId;
	}

	public void setEmail(String email){
		this.email = email;
	}

	public String getEmail(){
		return email;
	}

	public void setNotificationsRoomId(String notificationsRoomId){
		this.notificationsRoomId = notificationsRoomId;
	}

	public String getNotificationsRoomId(){
		return notificationsRoomId;
	}

	public void setBubbleColor(String bubbleColor){
		this.bubbleColor = bubbleColor;
	}

	/**
	 * The color is kept as raw text; no format is checked.
	 */
	public String getBubbleColor(){
		return bubbleColor;
	}
}
