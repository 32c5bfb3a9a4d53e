/*
 * Callback that receives the comment whose reply item was tapped.
 */
package com.lordera.agent.ui.common;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

public interface OnReplyItemClickListener {
    void onReplyItemClick(PeldavikComment comment);
}
