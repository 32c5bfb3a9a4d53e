// Stand-in for the chat SDK's push notification callback, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

import android.content.Context;

/**
 * Receives each pushed comment of someone else, so that the app can show a notification. It is
 * set through {@link PeldavikCoreChatConfig#setNotificationListener(NotificationListener)}.
 */
public interface NotificationListener {
    void onHandlePush(Context context, PeldavikComment peldavikComment);
}
