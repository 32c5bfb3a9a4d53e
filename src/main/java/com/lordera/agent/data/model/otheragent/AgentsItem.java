/*
 * Gson-mapped agent entry with profile, login, channel and role details, plus two local flags,
 * loading and selected, that carry no JSON key annotation. Every member is a plain accessor. Lists
 * may be null when keys are absent, and counts and ids default to 0.
 */
package com.lordera.agent.data.model.otheragent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AgentsItem {

	@SerializedName("avatar_url")
	private String avatarUrl;

	/**
	 * Plain int taken from the JSON; nothing here bounds it or updates it as customers change.
	 */
	@SerializedName("current_customer_count")
	private int currentCustomerCount;

	/**
	 * Null, not empty, when the response omits the key; callers should check before iterating.
	 */
	@SerializedName("user_channels")
	private List<UserChannelsItem> userChannels;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("sdk_email")
	private String sdkEmail;

	@SerializedName("email")
	private String email;

	/**
	 * Stored alongside the numeric type; the class does not keep the two consistent, so setting
	 * one leaves the other unchanged.
	 */
	@SerializedName("type_as_string")
	private String typeAsString;

	@SerializedName("name")
	private String name;

	@SerializedName("last_login")
	private String lastLogin;

	@SerializedName("id")
	private int id;

	@SerializedName("user_roles")
	private List<UserRolesItem> userRoles;

	@SerializedName("sdk_key")
	private String sdkKey;

	@SerializedName("force_offline")
	private boolean forceOffline;

	@SerializedName("type")
	private int type;

	/**
	 * Read through isIsAvailable and independent of forceOffline; this class never sets either
	 * from the other.
	 */
	@SerializedName("is_available")
	private boolean isAvailable;

	private boolean isLoading = false;
	private boolean isSelected = false;

	public String getTypeAsString() {
		return typeAsString;
	}

	public void setTypeAsString(String typeAsString) {
		this.typeAsString = typeAsString;
	}

	public List<UserChannelsItem> getUserChannels() {
		return userChannels;
	}

	public void setUserChannels(List<UserChannelsItem> userChannels) {
		this.userChannels = userChannels;
	}

	public int getCurrentCustomerCount() {
		return currentCustomerCount;
	}

	public void setCurrentCustomerCount(int currentCustomerCount) {
		this.currentCustomerCount = currentCustomerCount;
	}

	public String getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}

	public List<UserRolesItem> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<UserRolesItem> userRoles) {
		this.userRoles = userRoles;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isForceOffline() {
		return forceOffline;
	}

	public void setForceOffline(boolean forceOffline) {
		this.forceOffline = forceOffline;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSdkEmail() {
		return sdkEmail;
	}

	public void setSdkEmail(String sdkEmail) {
		this.sdkEmail = sdkEmail;
	}

	public String getSdkKey() {
		return sdkKey;
	}

	public void setSdkKey(String sdkKey) {
		this.sdkKey = sdkKey;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * The parameter shadows the field name, so this.isSelected is required for the assignment to
	 * reach the field.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * The parameter name differs from the field, so the field can be assigned without this.
	 */
	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
