/*
 * Fetches analytics page URLs, either for a whole range or for one agent and source, and delivers
 * them to an AnalyticsCustomlListener along with the requested range. The app id is read from
 * UserRepository on each call. Both requests share the same URL extraction and error handling.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class AnalyticsCustomPresenterImpl{

    private AnalyticsCustomlListener view;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;

    public AnalyticsCustomPresenterImpl(UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void setAnalyticsListener(AnalyticsCustomlListener view) {
        this.view = view;
    }

    public void getAnalytics(String range) {
        multichannelRepository.getAnalytics(userRepository.getAppIdUser(), range, jsonObject -> {
            // Takes the URL from data.analytics_url. The listener set by setAnalyticsListener must
            // already be in place, since it is called without a null check.
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsCustomPresenterImpl.class));
        });
    }

    public void getAgentAnalytics(String range, int agentId, String source) {
        multichannelRepository.getAgentAnalytics(userRepository.getAppIdUser(), range, agentId, source, jsonObject -> {
            // Parsing is the same as in getAnalytics. agentId and source only shape the request;
            // the callback still reports just the range.
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsCustomPresenterImpl.class));
        });
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }
    /**
     * Unauthorized failures are posted under this class's line code. Other failures that have no
     * message are silently dropped.
     */
    private void handleError(String range, Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        }else {
            if (throwable.getMessage() != null){
                view.showError(range, throwable);
            }
        }
    }

    public interface AnalyticsCustomlListener {
        void showError(String range, Throwable throwable);
        void onAnalyticsReadyToLoad(String range, String url);
    }
}
