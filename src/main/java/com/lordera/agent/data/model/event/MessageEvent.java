package com.lordera.agent.data.model.event;

/**
 * EventBus event carrying the unserved room count fetched in the background, as text for the
 * home screen badge. Immutable.
 */
public class MessageEvent {

    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
