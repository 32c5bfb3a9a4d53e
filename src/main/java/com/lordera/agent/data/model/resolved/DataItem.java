/*
 * Maps one record's JSON keys onto fields through Gson, with a plain getter and setter per field
 * and no logic or checks between them. Every field carries @Expose, so the record still reads and
 * writes in full when Gson is built to skip fields lacking that annotation. A missing key leaves a
 * String or Object field null and a boolean or int field false or 0.
 */
package com.lordera.agent.data.model.resolved;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataItem {

	/**
	 * The room id is kept as text while id, agentId and appId are ints, so comparisons against it
	 * must use String equality.
	 */
	@SerializedName("room_id")
	@Expose
	private String roomId;
	@SerializedName("is_handled_by_bot")
	@Expose
	private boolean isHandledByBot;
    /**
     * A decimal JSON value such as 4.5 cannot be read into this int; Gson rejects it with a syntax
     * exception instead of rounding.
     */
    @SerializedName("agent_id")
	@Expose
	private int agentId;
	@SerializedName("agent_name")
	@Expose
	private String agentName;
	@SerializedName("agent_email")
	@Expose
	private String agentEmail;
	/**
	 * Typed as Object, this and the other Object fields take whatever Gson's default mapping
	 * builds: null, String, Boolean, Double, a list or a map, so a JSON 3 here comes back as the
	 * Double 3.0.
	 */
	@SerializedName("room_badge")
	@Expose
	private Object roomBadge;
	@SerializedName("origin")
	@Expose
	private Object origin;
	/**
	 * Timestamps such as this one stay as raw strings, with no parsing or time zone handling.
	 */
	@SerializedName("created_at")
	@Expose
	private String createdAt;
	@SerializedName("extras")
	@Expose
	private Object extras;
	@SerializedName("source")
	@Expose
	private String source;
	@SerializedName("check_wa_contact")
	@Expose
	private boolean checkWaContact;
	@SerializedName("has_no_message")
	@Expose
	private boolean hasNoMessage;
	/**
	 * Despite the boolean-style name this is an Object, so a JSON true arrives as Boolean.TRUE and
	 * must be cast or compared rather than tested directly.
	 */
	@SerializedName("is_waiting")
	@Expose
	private Object isWaiting;
	@SerializedName("user_avatar_url")
	@Expose
	private String userAvatarUrl;
	@SerializedName("updated_at")
	@Expose
	private String updatedAt;
	@SerializedName("last_service_time")
	@Expose
	private String lastServiceTime;
	@SerializedName("user_id")
	@Expose
	private String userId;
	/**
	 * Unlike isWaiting, this is a primitive, so a JSON null or a missing key reads as false rather
	 * than null.
	 */
	@SerializedName("is_resolved")
	@Expose
	private boolean isResolved;
	@SerializedName("resolved_at")
	@Expose
	private Object resolvedAt;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("id")
	@Expose
	private int id;
	@SerializedName("start_service_comment_id")
	@Expose
	private String startServiceCommentId;
	@SerializedName("app_id")
	@Expose
	private int appId;

	public void setRoomId(String roomId){
		this.roomId = roomId;
	}

	public String getRoomId(){
		return roomId;
	}

	public void setAgentId(int agentId){
		this.agentId = agentId;
	}

	public int getAgentId(){
		return agentId;
	}

	public void setAgentName(String agentName){
		this.agentName = agentName;
	}

	public String getAgentName(){
		return agentName;
	}

	public void setAgentEmail(String agentEmail){
		this.agentEmail = agentEmail;
	}

	public String getAgentEmail(){
		return agentEmail;
	}

	public void setRoomBadge(Object roomBadge){
		this.roomBadge = roomBadge;
	}

	public Object getRoomBadge(){
		return roomBadge;
	}

	public void setOrigin(Object origin){
		this.origin = origin;
	}

	public Object getOrigin(){
		return origin;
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

	public void setIsWaiting(Object isWaiting){
		this.isWaiting = isWaiting;
	}

	public Object getIsWaiting(){
		return isWaiting;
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

	public void setLastServiceTime(String lastServiceTime){
		this.lastServiceTime = lastServiceTime;
	}

	public String getLastServiceTime(){
		return lastServiceTime;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}

	public String getUserId(){
		return userId;
	}

	public void setIsResolved(boolean isResolved){
		this.isResolved = isResolved;
	}

	public boolean isIsResolved(){
		return isResolved;
	}

	public void setResolvedAt(Object resolvedAt){
		this.resolvedAt = resolvedAt;
	}

	public Object getResolvedAt(){
		return resolvedAt;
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

	/**
	 * Like agentId and id, appId reads as 0 when the key is absent, so 0 cannot be told apart from
	 * a missing value.
	 */
	public void setAppId(int appId){
		this.appId = appId;
	}

	public int getAppId(){
		return appId;
	}
}
