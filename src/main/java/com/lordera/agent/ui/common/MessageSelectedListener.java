/*
 * Callback that receives the list of message items currently selected.
 */
package com.lordera.agent.ui.common;

import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

public interface MessageSelectedListener {
    void onMessageSelected(List<PeldavikComment> messageItems);
}
