/*
 * Mutable bean that holds the display data for one chat-room row: names, last message, unread
 * count, status flags, avatar and time. Every field has a getter and a setter. Numbers and flags
 * start at 0 or false, the type starts at TEXT, and the strings and the date start as null.
 */
package com.peldavik.qismo.chat.model;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.Date;

public class DataList{

	/**
	 * Stays 0 until it is set, so 0 marks a row with no room id.
	 */
	private long idChatRoom = 0;
	private String roomName;
	private String senderName;
	private String lastMessage;
	private int unreadCount = 0;
	/**
	 * Defaults to TEXT, so a row whose type is never set is treated as a text message.
	 */
	private PeldavikComment.Type type = PeldavikComment.Type.TEXT;
	private String avatarUrl;
	private boolean isResolved = false;
	private boolean isWaiting = false;
	/**
	 * Holds a String, not a boolean, and is read and written through getHandleBot and
	 * setHandleBot.
	 */
	private String isHandleBot;
	/**
	 * Kept separate from timeStamp; setting one does not update the other.
	 */
	private String time;
	private boolean isWaGroup = false;
	/**
	 * Starts at 0 and is changed only through setWaRoomTime.
	 */
	private int waRoomTime = 0;
	private String roomBadge;
	private boolean withOptions = false;
	/**
	 * Null until set, so any code that sorts or formats rows by this date must handle null.
	 */
	private Date timeStamp;


	public long getIdChatRoom() {
		return idChatRoom;
	}

	public void setIdChatRoom(long idChatRoom) {
		this.idChatRoom = idChatRoom;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public PeldavikComment.Type getType() {
		return type;
	}

	public void setType(PeldavikComment.Type type) {
		this.type = type;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isResolved() {
		return isResolved;
	}

	public void setResolved(boolean resolved) {
		isResolved = resolved;
	}

	public boolean isWaiting() {
		return isWaiting;
	}

	public void setWaiting(boolean waiting) {
		isWaiting = waiting;
	}

	public String getHandleBot() {
		return isHandleBot;
	}

	public void setHandleBot(String handleBot) {
		isHandleBot = handleBot;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isWaGroup() {
		return isWaGroup;
	}

	public void setWaGroup(boolean waGroup) {
		isWaGroup = waGroup;
	}

	public int getWaRoomTime() {
		return waRoomTime;
	}

	public void setWaRoomTime(int waRoomTime) {
		this.waRoomTime = waRoomTime;
	}

	public String getRoomBadge() {
		return roomBadge;
	}

	public void setRoomBadge(String roomBadge) {
		this.roomBadge = roomBadge;
	}

	public boolean isWithOptions() {
		return withOptions;
	}

	public void setWithOptions(boolean withOptions) {
		this.withOptions = withOptions;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
