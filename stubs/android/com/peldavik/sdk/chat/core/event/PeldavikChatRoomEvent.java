// Stand-in for the chat SDK's room status event, written for this project from its callers.
package com.peldavik.sdk.chat.core.event;

/**
 * Tells that the other side received (DELIVERED) or read (READ) a room's comments up to a comment.
 */
public class PeldavikChatRoomEvent {

    public enum Event {
        DELIVERED, READ
    }

    private final long roomId;
    private final long commentId;
    private final Event event;

    public PeldavikChatRoomEvent(long roomId, long commentId, Event event) {
        this.roomId = roomId;
        this.commentId = commentId;
        this.event = event;
    }

    public long getRoomId() {
        return roomId;
    }

    public long getCommentId() {
        return commentId;
    }

    public Event getEvent() {
        return event;
    }
}
