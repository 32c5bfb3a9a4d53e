// Stand-in for the chat SDK's "comment resent" event, written for this project from its callers.
package com.peldavik.sdk.chat.core.event;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

/**
 * Tells the open room that a comment is being sent again, so its row is refreshed.
 */
public class PeldavikCommentResendEvent {
    private final PeldavikComment peldavikComment;

    public PeldavikCommentResendEvent(PeldavikComment peldavikComment) {
        this.peldavikComment = peldavikComment;
    }

    public PeldavikComment getPeldavikComment() {
        return peldavikComment;
    }
}
