/*
 * Loads one page of broadcast history for a room and hands the response to BroadcastHistoryView.
 * Failures go through handleError. Unauthorized ones are posted as an event through
 * UnauthorizedUtils, and others reach the view as their message text.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class BroadcastHistoryPresenterImpl {
    private MultichannelRepository multichannelRepository;
    private BroadcastHistoryView view;

    public BroadcastHistoryPresenterImpl(MultichannelRepository multichannelRepository, BroadcastHistoryView view) {
        this.multichannelRepository = multichannelRepository;
        this.view = view;
    }

    /**
     * page and limit are boxed Integers and are forwarded as they are, null included.
     */
    public void getBroadcastHistory(int roomId, Integer page, Integer limit) {
        multichannelRepository.getBroadcastHistory(roomId, page, limit,
                broadcastHistoryResponse -> view.broadcastHistory(broadcastHistoryResponse),
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(BroadcastHistoryPresenterImpl.class)));
    }

    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            view.showErrorMessage(throwable.getMessage());
        }
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface BroadcastHistoryView {
        void broadcastHistory(BroadcastHistoryResponse broadcastHistoryResponse);

        void showErrorMessage(String messageError);
    }
}
