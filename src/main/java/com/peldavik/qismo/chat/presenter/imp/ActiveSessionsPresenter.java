/*
 * Gives the view the session list for one chat room, reusing a stored WaSessions once one is held.
 * getWaSessions checks the room and answers from the stored value if it is set. Otherwise it looks
 * up user info for the room id and chains into callWaSessions, whose success stores the response
 * through setWaSessions before passing its data on. Failures from either request go to
 * View.onError.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.data.model.wapricing.session.Data;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.List;

public class ActiveSessionsPresenter {

    private final View view;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;
    private final PeldavikChatRoom chatRoom;
    /**
     * Null until setWaSessions runs, either from a caller or from a successful callWaSessions;
     * once set, getWaSessions answers from it directly.
     */
    private WaSessions waSessions;

    public ActiveSessionsPresenter(PeldavikChatRoom chatRoom,
                                   UserRepository userRepository,
                                   MultichannelRepository multichannelRepository,
                                   View view) {
        this.chatRoom = chatRoom;
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
        this.view = view;
    }

    public void setWaSessions(WaSessions waSessions) {
        this.waSessions = waSessions;
    }

    public void getWaSessions() {
        // Without a room there is no id to look up, so the error goes to the view and no request
        // is made.
        if (chatRoom == null) {
            view.onError(new Throwable("Data Chatroom not exist!"));
        } else {
            if (waSessions != null) {
                view.onSessions(waSessions.getData());
            } else {
                // This is a two-step fetch: the user info supplies the user id and channel id that
                // the session request needs.
                userRepository.getUserInfo(Long.valueOf(chatRoom.getId()),
                        userInfo -> {
                            callWaSessions(userInfo.getData().getUserId(),
                                    userInfo.getData().getChannelId());
                        },
                        view::onError);
            }
        }
    }

    private void callWaSessions(String userId, int channelId) {
        multichannelRepository.getWaSessionChat(
                userId,
                channelId,
                waSessionsResponse -> {
                    // The response is stored before the view is told, so a later getWaSessions
                    // call reuses it.
                    setWaSessions(waSessionsResponse);
                    view.onSessions(waSessionsResponse.getData());
                },
                view::onError
        );
    }

    public interface View {
        void onSessions(List<Data> data);

        void onError(Throwable throwable);
    }
}
