/*
 * Immutable event carrying one speed flag, fixed in the constructor and read through isFast().
 */
package com.lordera.agent.data.model.event;

public class ConnectionEvent {

    private final boolean isFast;

    public ConnectionEvent(boolean isFast) {
        this.isFast = isFast;
    }

    public boolean isFast() {
        return isFast;
    }
}
