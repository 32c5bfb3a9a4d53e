/*
 * Callbacks for a chat message screen. They cover incoming comments, errors, room resolution,
 * widget visibility, contact access data, the agent leaving, and hiding the resolve button.
 */
package com.peldavik.qismo.chat.ui.common;

import com.google.gson.JsonObject;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;

public interface MessageView {

    void onReceveMessage(PeldavikCommentReceivedEvent peldavikCommentReceivedEvent);

    void errorMessage(String errorMessage);

    void onResolved(String roomIdResolved);

    void onShowAppCenterWidget(boolean b);

    void onAgentContactAccess(JsonObject data);

    void onLeaveRoomAgent(boolean status);

    void hideResolveButton();
}
