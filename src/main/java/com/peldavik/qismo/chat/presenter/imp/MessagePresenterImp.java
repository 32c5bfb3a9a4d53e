/*
 * Presenter behind the chat message screen that passes most requests to the chat-room, user and
 * multichannel repositories and sends their results or failures back to the MessageView. Incoming
 * comments are handled by the base class, and for supervisor sessions only after the room is
 * confirmed eligible. Three Subscription fields keep the Rx requests started here so that onDetach
 * can cancel them. Errors go through handleError, which posts unauthorized failures as an event
 * and shows other failures in the view.
 */
package com.peldavik.qismo.chat.presenter.imp;

import android.util.Pair;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.blokingwa.BlockingWa;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.presenter.impl.ChatMessagePresenterImp;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.presenter.MessagePresenter;
import com.peldavik.qismo.chat.ui.common.MessageView;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessagePresenterImp extends ChatMessagePresenterImp implements MessagePresenter {
  private final ChatRoomRepository chatRoomRepository;
  private final UserRepository userRepository;
  private final MultichannelRepository multichannelRepository;
  private final MessageView view;
  /**
   * Reassigned on every getDataChatRoom call and unsubscribed in onDetach.
   */
  private Subscription subscribeGetRoomInfo;
  private Subscription subscriptionGetConfigContactAccess;
  private Subscription subscribeLeaveRoomAgent;

  public MessagePresenterImp(MessageView view, ChatRoomRepository chatRoomRepository,
      UserRepository userRepository, MultichannelRepository multichannelRepository) {
    // The base class takes the repositories in a different order (user, chat room, multichannel)
    // than this constructor does.
    super(userRepository, chatRoomRepository, multichannelRepository);
    this.view = view;
    this.chatRoomRepository = chatRoomRepository;
    this.userRepository = userRepository;
    this.multichannelRepository = multichannelRepository;
  }

  @Override public void setMarkResolveAgent(boolean sendEmail, boolean sendNotes,
      String lastCommentId, String notes, String roomId) {
    chatRoomRepository.setMarkResolveAgent(sendEmail, sendNotes, lastCommentId, notes,
        roomId, data -> {
          // The room is removed from the local store before the view is updated. A roomId
          // that is not numeric throws here, inside the success callback.
          PeldavikCore.getDataStore().deleteChatRoom(Long.valueOf(roomId));
          view.hideResolveButton();
          view.onResolved("Success to resolve ");
        }, err -> view.errorMessage("Failed to resolve"));
  }

  /**
   * Same flow as setMarkResolveAgent. Only the repository endpoint differs.
   */
  @Override public void setMarkResolveAdmin(boolean sendEmail, boolean sendNotes,
      String lastCommentId, String notes, String roomId) {
    chatRoomRepository.setMarkResolveAdmin(sendEmail, sendNotes, lastCommentId, notes,
        roomId, data -> {
          // The room is removed from the local store before the view is updated. A roomId
          // that is not numeric throws here, inside the success callback.
          PeldavikCore.getDataStore().deleteChatRoom(Long.valueOf(roomId));
          view.hideResolveButton();
          view.onResolved("Success to resolve ");
        }, err -> view.errorMessage("Failed to resolve"));
  }

  @Override public void getDataChatRoom(long peldavikChatid, Action<PeldavikChatRoom> onSuccess,
      Action<Throwable> onFailed) {
    // The room info comes from the API and is then passed through getRoomById, whose own errors go
    // to handleError. Each resulting room is saved to the local store before onSuccess sees it.
    // The work runs on the io scheduler and the callbacks run on the main thread, and errors in
    // the stream itself reach onFailed.
    subscribeGetRoomInfo = PeldavikApi.getInstance().getChatRoomInfo(peldavikChatid)
        .flatMap(chatRoom -> this.chatRoomRepository.getRoomById(chatRoom,
            throwable -> handleError(throwable, ChatMultichannel.getLineCode(MessagePresenterImp.class))))
        .doOnNext(peldavikChatRoom -> PeldavikCore.getDataStore().addOrUpdate(peldavikChatRoom))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(onSuccess::call, onFailed::call);
  }

  /**
   * Unauthorized errors are posted with the caller's line code and are not shown. Other errors
   * reach the view only if they carry a message, so an error with a null message is dropped
   * without any output.
   */
  @Override public void handleError(Throwable throwable, String lineCode) {
    if (UnauthorizedUtils.validate(throwable)) {
      UnauthorizedUtils.postEvent(throwable, lineCode);
    } else if (throwable.getMessage() != null) {
      view.errorMessage(throwable.getMessage());
    }
  }

  @Override public void getProfile(Action<Boolean> forceLogout, Action<Profile> onSuccess,
      Action<Throwable> onError) {
    userRepository.getProfile(forceLogout, onSuccess, onError);
  }

  @Override public void blockingWa(String mode, String roomId, String source,
      String userId, Action<BlockingWa> onSuccess, Action<Throwable> onError) {
    chatRoomRepository.blockingWa(mode, roomId, source, userId, onSuccess, onError);
  }

  @Override public void getUserInfo(Long chatId, Action<UserInfo> onSuccess, Action<Throwable> onError) {
    userRepository.getUserInfo(chatId, onSuccess, onError);
  }

  /**
   * In supervisor sessions the comment is handled only when the repository answers Boolean.TRUE
   * for its room. A false or null answer drops it, and a failure only prints the stack trace. All
   * other sessions handle the comment at once.
   */
  public void onMessageReceivedEvent(PeldavikCommentReceivedEvent event) {
    if (SessionManager.isSpv()) {
      chatRoomRepository.verifyEligible(event.getPeldavikComment().getRoomId(), it -> {
        if (Boolean.TRUE.equals(it)) {
          handleMessageReceivedEvent(event);
        }
      }, Throwable::printStackTrace);
    } else {
      handleMessageReceivedEvent(event);
    }
  }

  @Override public void handleMessageReceivedEvent(PeldavikCommentReceivedEvent event) {
    // The base handling always runs first. The view gets an extra notice only for system-event
    // comments whose text contains the block or unblock phrase, so "Ann blocked this contact"
    // matches and an ordinary text comment does not.
    super.handleMessageReceivedEvent(event);
    if (event.getPeldavikComment().getType() == PeldavikComment.Type.SYSTEM_EVENT &&
        (event.getPeldavikComment().getMessage().contains(" blocked this contact")
            || event.getPeldavikComment().getMessage().contains(" unblocked this contact"))) {
      view.onReceveMessage(event);
    }
  }

  @Override public void getConfigAgentContactAccess() {
    // For non-agent sessions no request is made and the view is not called.
    if (SessionManager.isAgent()) {
      subscriptionGetConfigContactAccess = multichannelRepository.getConfig(false, view::onAgentContactAccess, Throwable::printStackTrace);
    }
  }

  @Override public void getFeaturesAppCenterWidget() {
    getFeatures(feature -> {
      boolean status = false;
      // Only the first feature with the APPCENTER_WIDGET section counts, because the loop stops
      // there, and it turns the widget on only when its status is 1. If the section is missing the
      // result is false. Failures also report false, so the view always gets an answer.
      for (FeaturesItem feat : feature.getData().getFeatures()) {
        if (feat.getSection().equals("APPCENTER_WIDGET")) {
          if (feat.getStatus() == 1) {
            status = true;
          }
          break;
        }
      }
      view.onShowAppCenterWidget(status);
    }, throwable -> {
      throwable.printStackTrace();
      view.onShowAppCenterWidget(false);
    });
  }

  @Override public void configureLeaveRoom(int roomId, Action<Pair<Boolean, List<AgentsItem>>> action) {
    multichannelRepository.getConfig(true, config -> {
      // If the config is null or has no enable_leave_agent key, the action is never called.
      // Otherwise the pair holds that flag first and the room's agents second.
      if (config != null && config.has("enable_leave_agent")) {
        multichannelRepository.getAllAgent(roomId, agents -> {
          Pair<Boolean, List<AgentsItem>> pair = new Pair<>(config.get("enable_leave_agent")
              .getAsBoolean(), agents);
          action.call(pair);
        }, throwable -> {
          handleError(throwable, ChatMultichannel.getLineCode(MessagePresenterImp.class));
        });
      }
    }, throwable -> {
      handleError(throwable, ChatMultichannel.getLineCode(MessagePresenterImp.class));
    });
  }

  @Override public void leaveRoomAgent(long roomId, int agentId) {
    subscribeLeaveRoomAgent = chatRoomRepository.leaveRoomAgent(roomId, agentId, object -> {
      view.onLeaveRoomAgent(true);
    }, throwable -> {
      // Unauthorized errors go to the shared handler. Any other failure is reported to the view as
      // an unsuccessful leave.
      if (UnauthorizedUtils.validate(throwable)) {
        handleError(throwable, ChatMultichannel.getLineCode(MessagePresenterImp.class));
      } else {
        view.onLeaveRoomAgent(false);
      }
    });
  }

  @Override public void onDetach() {
    // Each field stays null until its request has been started, so the checks allow detaching
    // before any call.
    if (subscribeGetRoomInfo != null) subscribeGetRoomInfo.unsubscribe();
    if (subscriptionGetConfigContactAccess != null) subscriptionGetConfigContactAccess.unsubscribe();
    if (subscribeLeaveRoomAgent != null) subscribeLeaveRoomAgent.unsubscribe();
  }
}
