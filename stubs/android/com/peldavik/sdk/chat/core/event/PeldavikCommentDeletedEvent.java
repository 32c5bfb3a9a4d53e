// Stand-in for the chat SDK's "comment deleted" event, written for this project from its callers.
package com.peldavik.sdk.chat.core.event;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

/**
 * Posted on the default EventBus when a delete_message push removes a comment.
 */
public class PeldavikCommentDeletedEvent {
    private final PeldavikComment peldavikComment;
    private final boolean hardDelete;

    public PeldavikCommentDeletedEvent(PeldavikComment peldavikComment, boolean hardDelete) {
        this.peldavikComment = peldavikComment;
        this.hardDelete = hardDelete;
    }

    public PeldavikComment getPeldavikComment() {
        return peldavikComment;
    }

    /**
     * True when the comment left the history; false when it was only marked deleted.
     */
    public boolean isHardDelete() {
        return hardDelete;
    }
}
