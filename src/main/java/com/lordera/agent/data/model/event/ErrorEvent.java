package com.lordera.agent.data.model.event;

/**
 * EventBus event for a failed background request (an unauthorized answer); the home screen opens
 * the session dialog for it. Immutable.
 */
public class ErrorEvent {

    private final Throwable throwable;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
