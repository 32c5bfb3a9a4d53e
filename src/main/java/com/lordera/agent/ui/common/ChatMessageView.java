/*
 * The view contract a chat screen implements so that a presenter can push state to it. That state
 * covers comment lists for the first load, older pages and new arrivals, send results, read and
 * delivered markers, realtime status and predefined replies. It also covers Wa credits, session,
 * template and channel updates, upload progress, and success, failure and error dialogs. Every
 * method returns void except hideAttachment and saveMediaFile, which hand a value back to the
 * caller.
 */
package com.lordera.agent.ui.common;

import com.google.gson.JsonObject;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.predefinedMessage.PredefinedIndexResponse;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.io.File;
import java.util.Date;
import java.util.List;

public interface ChatMessageView {
    boolean hideAttachment();

    void showCommentsAndScrollToLast(List<PeldavikComment> peldavikComments);

    void setRoomData(List<PeldavikComment> peldavikComments);

    void setOlderComment(List<PeldavikComment> peldavikComments);

    void onNewComment(PeldavikComment peldavikComment);

    /**
     * The pair onMessageSuccess and onFailedSendMessage reports the result of a send; the failure
     * call carries both the cause and the comment that failed.
     */
    void onMessageSuccess(PeldavikComment peldavikComment);

    void onFailedSendMessage(Throwable throwable, PeldavikComment peldavikCommentFailed);

    void onLoadMore(List<PeldavikComment> peldavikComments);

    void onGetPredefined(PredefinedIndexResponse body);

    void onRealtimeStatusChanged(boolean isOnline);

    void onCommentDeleted(PeldavikComment peldavikComment);

    void errorMessage(String errorMessage);

    void refreshComment(PeldavikComment peldavikComment);

    void setDetailParticipant(String detailParticipant);

    /**
     * Both marker methods take a comment id as a long rather than a comment object.
     */
    void updateLastReadComment(long commentId);

    void updateLastDeliveredMessage(long commentId);

    void onValidateChatRoom(CustomerRoom data);

    void showFailedDialog(String message);

    void showTextFieldAreaWithRecorder(boolean show);

    void onUserRoomInfo(UserInfo data);

    /**
     * Receives the parsed credits together with the raw JSON object and the session type the
     * request was made for.
     */
    void onWaCredits(WaCredits waCredits,JsonObject jsonObject, WaRequestOpen.TypeSession typeSession);

    /**
     * Carries four values: whether to show the session, two ownership flags and the expiry date.
     */
    void onWaSessionChatShow(boolean isShow, boolean isUser, boolean isOthers,Date expiredDate);

    void onWaEstimationCharge(JsonObject result, boolean status, WaRequestOpen.TypeSession typeSession);

    void sendingMessage(PeldavikComment peldavikComment);

    void showSuccessDialog(String message);

    void onWaChannelEnable(boolean isEnable);

    /**
     * Takes the comment's type and the file, and returns a String to the caller.
     */
    String saveMediaFile(PeldavikComment.Type type, File file);

    void onMessageTemplateSend(OpenSessionChatPresenterImpl.Type sendMessageTemplate);

    /**
     * The response value is a boxed Integer, so it can be null.
     */
    void onAvailableMessageTemplate(Integer intentResponse, boolean isShow);

    void onNotAvailableMessageTemplate(Throwable throwable);

    void showError(String message);

    void dismissLoading();

    /**
     * Progress arrives as a long; uploadSuccess follows as a separate call.
     */
    void setUploadProgress(long progress);

    void uploadSuccess();

    void onAgentCanSendBroadcast(boolean enable);
}
