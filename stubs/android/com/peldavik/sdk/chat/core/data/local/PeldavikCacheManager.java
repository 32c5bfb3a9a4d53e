// Stand-in for the chat SDK's cache manager, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.local;

import androidx.core.util.Pair;

/**
 * Remembers whether a chat screen is in front and which room it shows, so that pushes for that
 * room raise no notification.
 */
public final class PeldavikCacheManager {
    private static final PeldavikCacheManager INSTANCE = new PeldavikCacheManager();

    private volatile Pair<Boolean, Long> lastChatActivity = new Pair<>(false, 0L);

    private PeldavikCacheManager() {
    }

    public static PeldavikCacheManager getInstance() {
        return INSTANCE;
    }

    public void setLastChatActivity(boolean isChatActivity, long roomId) {
        lastChatActivity = new Pair<>(isChatActivity, roomId);
    }

    /**
     * first: a chat screen is in front; second: the id of its room.
     */
    public Pair<Boolean, Long> getLastChatActivity() {
        return lastChatActivity;
    }
}
