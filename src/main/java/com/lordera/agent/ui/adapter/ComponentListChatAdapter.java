/*
 * Groups the callback types that ChatListAllAdapter shares with its view holders: a holder
 * collecting comment listeners, and interfaces that pass new comments down and updated rooms back
 * up.
 */
package com.lordera.agent.ui.adapter;

import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.ArrayList;
import java.util.List;

public class ComponentListChatAdapter {
    public interface NewCommentListener {
        void onNewComment(PeldavikComment peldavikComment);
    }

    public interface RvUpdateData {
        void updateChatRoom(PeldavikChatRoom room);
    }

    public static class NewCommentHolder {
        private final List<NewCommentListener> newCommentListeners = new ArrayList<>();

        /**
         * Adds a listener only once, judged by equals; no method removes one.
         */
        public void registerCommentListener(NewCommentListener commentListener) {
            if (!newCommentListeners.contains(commentListener)) {
                newCommentListeners.add(commentListener);
            }
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<NewCommentListener> getNewCommentListeners() {
            return newCommentListeners;
        }
    }
}
