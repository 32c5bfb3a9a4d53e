/*
 * Fetches and updates the user properties of a room through UserRepository and hands the results
 * to the AdditionalInfoPresenter view. Both requests share handleError. It posts unauthorized
 * failures as an event through UnauthorizedUtils and shows the message of any other failure on the
 * view.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.presenter.AdditionalInfoPresenter;

import java.util.List;
import java.util.Map;

public class AdditionalInfoPresenterImpl {

    private final UserRepository userRepository;
    private final AdditionalInfoPresenter view;

    public AdditionalInfoPresenterImpl(AdditionalInfoPresenter view, UserRepository userRepository) {
        this.view = view;
        this.userRepository = userRepository;
    }

    public void getUserRoomInfo(long roomId) {
        userRepository.getUserInfo(roomId, view::userRoomInfo,
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AdditionalInfoPresenterImpl.class)));
    }

    private void handleError(Throwable throwable, String lineCode) {
        // Unauthorized failures are posted with this class's line code and are not shown; the view
        // only ever receives the message text of other failures.
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            view.showErrorMessage(throwable.getMessage());
        }
    }

    public void setAdditionalInfo(long roomId, Map<String, List<UserPropertiesItem>> param) {
        userRepository.setUserProperties(param, roomId, view::setUserProperties,
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AdditionalInfoPresenterImpl.class)));
    }

    /**
     * Call this when the view goes away; it delegates to the repository's onDetach.
     */
    public void onDetach() {
        userRepository.onDetach();
    }
}
