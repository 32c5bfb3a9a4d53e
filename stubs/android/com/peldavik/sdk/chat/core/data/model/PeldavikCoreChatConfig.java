// Stand-in for the chat SDK's chat configuration, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

/**
 * Settings of the chat engine; each setup of the engine starts a fresh one.
 */
public class PeldavikCoreChatConfig {
    private boolean enableLog;
    private boolean enableFcmPushNotification;
    private NotificationListener notificationListener;

    /**
     * Turns the SDK's request logging on or off.
     */
    public PeldavikCoreChatConfig enableDebugMode(boolean enableDebugMode) {
        this.enableLog = enableDebugMode;
        return this;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    /**
     * Whether pushed comments are handed to the notification listener.
     */
    public PeldavikCoreChatConfig setEnableFcmPushNotification(boolean enableFcmPushNotification) {
        this.enableFcmPushNotification = enableFcmPushNotification;
        return this;
    }

    public boolean isEnableFcmPushNotification() {
        return enableFcmPushNotification;
    }

    public PeldavikCoreChatConfig setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
        return this;
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }
}
