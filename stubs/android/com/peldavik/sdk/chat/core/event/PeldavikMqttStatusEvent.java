// Stand-in for the chat SDK's realtime connection status event, written for this project from its callers.
package com.peldavik.sdk.chat.core.event;

/**
 * The state of the realtime channel, posted on the default EventBus.
 */
public enum PeldavikMqttStatusEvent {
    CONNECTED, DISCONNECTED
}
