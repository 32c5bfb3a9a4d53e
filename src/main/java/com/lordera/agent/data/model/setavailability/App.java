/*
 * Maps an app's settings, read from the "app" key of the sibling Data class, onto fields with
 * Gson, each exposed through a getter and setter that only read or assign. Flags are primitives,
 * so absent or null keys read as false, while name and allocateAgentWebhookUrl are typed Object
 * and keep whatever generic value Gson builds.
 */
package com.lordera.agent.data.model.setavailability;

import com.google.gson.annotations.SerializedName;

public class App{

	@SerializedName("bot_webhook_url")
	private String botWebhookUrl;

	/**
	 * Because this field is neither transient nor excluded, a default Gson writes the key back out
	 * whenever this object is serialized.
	 */
	@SerializedName("secret_key")
	private String secretKey;

	/**
	 * Each enabled flag pairs with a URL field further down; nothing here ties them together, so a
	 * flag can be true while its URL is null.
	 */
	@SerializedName("is_mark_as_resolved_webhook_enabled")
	private boolean isMarkAsResolvedWebhookEnabled;

	/**
	 * Typed Object rather than String, so a JSON string arrives as a String, a null stays null and
	 * any other shape is kept as a map, list, number or boolean.
	 */
	@SerializedName("name")
	private Object name;

	@SerializedName("app_code")
	private String appCode;

	@SerializedName("updated_at")
	private String updatedAt;

	@SerializedName("is_mobile_pn_enabled")
	private boolean isMobilePnEnabled;

	@SerializedName("is_active")
	private boolean isActive;

	@SerializedName("mark_as_resolved_webhook_url")
	private String markAsResolvedWebhookUrl;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("is_allocate_agent_webhook_enabled")
	private boolean isAllocateAgentWebhookEnabled;

	@SerializedName("id")
	private int id;

	/**
	 * Unlike markAsResolvedWebhookUrl, this URL is an Object, so callers must check its type
	 * before using it as text.
	 */
	@SerializedName("allocate_agent_webhook_url")
	private Object allocateAgentWebhookUrl;

	@SerializedName("is_bot_enabled")
	private boolean isBotEnabled;

	public void setIsActive(boolean isActive){
		this.isActive = isActive;
	}

	public boolean isIsActive(){
		return isActive;
	}

	public void setCreatedAt(String createdAt){
		this.createdAt = createdAt;
	}

	public String getCreatedAt(){
		return createdAt;
	}

	public void setIsMarkAsResolvedWebhookEnabled(boolean isMarkAsResolvedWebhookEnabled){
		this.isMarkAsResolvedWebhookEnabled = isMarkAsResolvedWebhookEnabled;
	}

	public boolean isIsMarkAsResolvedWebhookEnabled(){
		return isMarkAsResolvedWebhookEnabled;
	}

	public void setIsAllocateAgentWebhookEnabled(boolean isAllocateAgentWebhookEnabled){
		this.isAllocateAgentWebhookEnabled = isAllocateAgentWebhookEnabled;
	}

	public boolean isIsAllocateAgentWebhookEnabled(){
		return isAllocateAgentWebhookEnabled;
	}

	public void setSecretKey(String secretKey){
		this.secretKey = secretKey;
	}

	public String getSecretKey(){
		return secretKey;
	}

	public void setIsBotEnabled(boolean isBotEnabled){
		this.isBotEnabled = isBotEnabled;
	}

	public boolean isIsBotEnabled(){
		return isBotEnabled;
	}

	public void setAllocateAgentWebhookUrl(Object allocateAgentWebhookUrl){
		this.allocateAgentWebhookUrl = allocateAgentWebhookUrl;
	}

	public Object getAllocateAgentWebhookUrl(){
		return allocateAgentWebhookUrl;
	}

	public void setMarkAsResolvedWebhookUrl(String markAsResolvedWebhookUrl){
		this.markAsResolvedWebhookUrl = markAsResolvedWebhookUrl;
	}

	public String getMarkAsResolvedWebhookUrl(){
		return markAsResolvedWebhookUrl;
	}

	public void setIsMobilePnEnabled(boolean isMobilePnEnabled){
		this.isMobilePnEnabled = isMobilePnEnabled;
	}

	public boolean isIsMobilePnEnabled(){
		return isMobilePnEnabled;
	}

	public void setUpdatedAt(String updatedAt){
		this.updatedAt = updatedAt;
	}

	public String getUpdatedAt(){
		return updatedAt;
	}

	public void setBotWebhookUrl(String botWebhookUrl){
		this.botWebhookUrl = botWebhookUrl;
	}

	public String getBotWebhookUrl(){
		return botWebhookUrl;
	}

	public void setName(Object name){
		this.name = name;
	}

	public Object getName(){
		return name;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	public void setAppCode(String appCode){
		this.appCode = appCode;
	}

	public String getAppCode(){
		return appCode;
	}
}
