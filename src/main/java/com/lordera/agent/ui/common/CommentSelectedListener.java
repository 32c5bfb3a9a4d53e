/*
 * Callback that receives the list of comments currently selected.
 */
package com.lordera.agent.ui.common;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

public interface CommentSelectedListener {

    void onCommentSelected(List<PeldavikComment> selectComment);
}
