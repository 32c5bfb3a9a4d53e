/*
 * Requests the general analytics URL for a range and hands it to an AnalyticsGeneralListener. A
 * failure either becomes an unauthorized event tagged with this class's line code or is shown with
 * the range. setAnalyticsListener has to be called before a reply can arrive.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class AnalyticsGeneralPresenterImpl{

    private AnalyticsGeneralListener view;
    private UserRepository userRepository;
    private MultichannelRepository multichannelRepository;

    public AnalyticsGeneralPresenterImpl(UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void setAnalyticsListener(AnalyticsGeneralListener view) {
        this.view = view;
    }

    public void getAnalytics(String range) {
        multichannelRepository.getAnalytics(userRepository.getAppIdUser(), range, jsonObject -> {
            // Expects a reply shaped as data.analytics_url holding a string. The range passed in
            // is returned unchanged alongside the URL.
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsGeneralPresenterImpl.class));
        });
    }

    private void handleError(String range, Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable,lineCode);
        } else {
            // A throwable with a null message is not shown, so the view hears nothing about that
            // failure.
            if (throwable.getMessage() != null){
                view.showError(range, throwable);
            }
        }
    }

    /**
     * Releases only the multichannel repository, which carries every request this presenter makes.
     */
    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface AnalyticsGeneralListener {
        void showError(String range, Throwable throwable);
        void onAnalyticsReadyToLoad(String range, String url);
    }
}
