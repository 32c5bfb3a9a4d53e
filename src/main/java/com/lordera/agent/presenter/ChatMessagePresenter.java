/*
 * Declares what a chat room presenter offers its screen: paging messages locally and from the
 * network, sending, uploading, resending and deleting comments, WhatsApp credit, session and
 * template calls, and handlers for SDK comment, room and MQTT events. Results come back in three
 * ways: as rx Observables the caller subscribes to, through Action callbacks passed in, or, for
 * the void methods, outside the return value. attachVew and detachView bind and release the
 * ChatMessageView.
 */
package com.lordera.agent.presenter;

import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.ui.common.ChatMessageView;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.event.PeldavikChatRoomEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentDeletedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentResendEvent;
import com.peldavik.sdk.chat.core.event.PeldavikMqttStatusEvent;

import java.io.File;
import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Contract for the chat room screen presenter: loading and paging messages, sending and uploading,
 * WhatsApp session and template handling, and reacting to Peldavik SDK events.
 */
public interface ChatMessagePresenter {
    void onDetach();

    void loadMessages(int pageSize);

    void loadOlderRoomMessages(PeldavikComment peldavikComment);

    void loadUntilMessage(PeldavikComment peldavikComment);

    void loadMessagesAfter(String appId, PeldavikComment peldavikComment);

    /**
     * The comments arrive through an Observable, so the caller must subscribe to get them.
     */
    Observable<List<PeldavikComment>> getLocalMessages(int limit, boolean isOlderCheck);

    Observable<List<PeldavikComment>> getMessagesFromNetwork(long messageId);

    /**
     * Takes a list and returns a list, so callers should use the returned value rather than expect
     * messageList to change in place.
     */
    List<PeldavikComment> cleanFailedMessages(List<PeldavikComment> messageList);

    void setUserRead(PeldavikComment lastComment);

    void notifyLastRead(PeldavikComment peldavikComment);

    void attachVew(ChatMessageView view);

    void detachView();

    /**
     * The result is not returned; it goes to action, which receives a PeldavikChatRoom.
     */
    void validateChatRoom(PeldavikChatRoom peldavikChatRoom, Action<PeldavikChatRoom> action);

    void handleRetryMessageEvent(PeldavikCommentResendEvent event);

    void handleMessageReceivedEvent(PeldavikCommentReceivedEvent event);

    void handleDeleteMessageEvent(PeldavikCommentDeletedEvent event);

    void resendFile(PeldavikComment peldavikComment);

    Observable<List<PeldavikComment>> getInitRoomData();

    void uploadImage(File file, String roomName);

    void uploadFile(File file, String roomName);

    PeldavikChatRoom getRoomData();

    void sendMessage(PeldavikComment peldavikComment);

    void getFeaturesShowTextFiledArea();

    void getPredefinedIndex();

    void getWaCredits(int channelId,JsonObject body, WaRequestOpen.TypeSession typeSession);

    void getEstimationCharge(boolean estimationCharge, WaRequestOpen.TypeSession typeSession);

    void callRoomData(Long requestRoomId);

    void setLastChat(boolean isInChatScreen);

    void sendWaMessageTemplate24(int roomId, int templateId);

    void getWaMessageTemplate(int channelId, String category, boolean hsm24Enabled);

    void setShowFieldWaSessionChat(boolean expire, boolean hideDialog, Date expiryTime);

    void getChannelWaSessionChat(String waUserId, int channelId);

    void callMessage(long roomId);

    void callRooMessages(Long requestRoomId);

    void getUserInfo(long roomId);

    void setParticipants(int roomId);

    void generateTemplateByResult(JsonObject template);

    PeldavikChatRoom getRoomData(long requestRoomId);

    void generateMessage(String value, String type);

    void generateButtonMessage(String payload, String label, String type);

    void generateReplyMessage(PeldavikComment peldavikComment, String message);

    void deleteMessage(PeldavikComment comment);

    void deleteMessage(List<PeldavikComment> comments);

    void onReceiveRoomEvent(PeldavikChatRoomEvent event);

    void onMqttEvent(PeldavikMqttStatusEvent event);

    /**
     * Reports through onSuccess with a Template or through onError with a Throwable. The final
     * modifier on limit has no effect on implementations of an interface method.
     */
    void getTemplate(String query, final int limit,
                     Action<Template> onSuccess,
                     Action<Throwable> onError);

    /**
     * Answers with a plain boolean, unlike the loading methods, so it can be called inline while a
     * fetched page is handled.
     */
    boolean isValidOlderMessages(List<PeldavikComment> peldavikComments, PeldavikComment lastCommentNonEmpty);
}
