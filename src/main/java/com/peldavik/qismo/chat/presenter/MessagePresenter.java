package com.peldavik.qismo.chat.presenter;

import android.util.Pair;

import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.blokingwa.BlockingWa;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.profile.Profile;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.List;

/**
 * Contract for the message screen's actions. Most methods return results through Action callbacks
 * for success and error instead of return values. Resolving a chat has an agent variant and an
 * admin variant with the same parameters.
 */
public interface MessagePresenter {

     void getFeaturesAppCenterWidget();

     void getConfigAgentContactAccess();
     /**
      * Takes the same arguments as setMarkResolveAdmin; the caller picks between them by role.
      */
     void setMarkResolveAgent(boolean sendEmail, boolean sendNotes, String lastCommentId, String notes, String roomId);
     /**
      * peldavikId is a boxed Long here, but a long in getDataChatRoom and a String (roomId) in blockingWa.
      */
     void getUserInfo(Long peldavikId, Action<UserInfo> userInfoResult, Action<Throwable> userInfoError);
     void getProfile(Action<Boolean> onRoleSwitched, Action<Profile> profileAction, Action<Throwable> profileError);
     void getDataChatRoom(long peldavikId, Action<PeldavikChatRoom> chatRoomAction, Action<Throwable> throwableAction);
     /**
      * Sends the result or the failure to its own pair of callbacks.
      */
     void blockingWa(String mode, String roomId, String source, String userId, Action<BlockingWa> blockingWaResponse, Action<Throwable> throwableAction);

     void leaveRoomAgent(long roomId, int agentId);
     void setMarkResolveAdmin(boolean sendEmail, boolean sendNotes, String lastCommentId, String notes, String roomId);
     /**
      * The action receives a Boolean paired with a list of agents; roomId is an int here but a
      * long in leaveRoomAgent.
      */
     void configureLeaveRoom(int roomId, Action<Pair<Boolean, List<AgentsItem>>> action);
     /**
      * Takes the failure together with a message for the caller to use.
      */
     void handleError(Throwable throwable, String message);
     void onDetach();
}
