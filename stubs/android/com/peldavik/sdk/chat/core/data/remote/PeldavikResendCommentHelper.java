// Stand-in for the chat SDK's resend helper, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.remote;

import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

/**
 * Unsent comments (failed, pending or still sending) stay in the local store until they go out.
 */
public final class PeldavikResendCommentHelper {

    private PeldavikResendCommentHelper() {
    }

    /**
     * Drops the comment from the local store while it has not reached the server, so it is no
     * longer kept as a comment waiting to be sent.
     */
    public static void cancelPendingComment(PeldavikComment peldavikComment) {
        PeldavikComment stored = PeldavikCore.getDataStore().getComment(peldavikComment.getUniqueId());
        if (stored != null && stored.getState() <= PeldavikComment.STATE_SENDING) {
            PeldavikCore.getDataStore().delete(stored);
        }
    }
}
