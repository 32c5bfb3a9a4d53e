// Stand-in for the chat SDK's room member model, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

/**
 * One participant of a room, from the room JSON's "participants".
 */
public class PeldavikRoomMember {
    private final String email;
    private final String username;
    private final String avatarUrl;
    private final String extras;

    PeldavikRoomMember(String email, String username, String avatarUrl, String extras) {
        this.email = email;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.extras = extras;
    }

    public String getEmail() {
        return email;
    }

    String getUsername() {
        return username;
    }

    String getAvatarUrl() {
        return avatarUrl;
    }

    String getExtras() {
        return extras;
    }
}
