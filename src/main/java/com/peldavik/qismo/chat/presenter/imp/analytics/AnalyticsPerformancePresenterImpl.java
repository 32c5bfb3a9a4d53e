/*
 * Gets performance analytics URLs, either for a range or for one agent and source, and passes them
 * to an AnalyticsPerformanceListener with the range. The app id is read from UserRepository on
 * every request. Unauthorized failures are posted under this class's line code and do not reach
 * the view.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class AnalyticsPerformancePresenterImpl{

    /**
     * Set through setAnalyticsListener. It must be non-null before any request finishes, because
     * every callback calls it directly.
     */
    private AnalyticsPerformanceListener view;
    private UserRepository userRepository;
    private MultichannelRepository multichannelRepository;

    public AnalyticsPerformancePresenterImpl(UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void setAnalyticsListener(AnalyticsPerformanceListener view) {
        this.view = view;
    }

    public void getAnalytics(String range) {
        multichannelRepository.getAnalytics(userRepository.getAppIdUser(), range, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsPerformancePresenterImpl.class));
        });
    }

    public void getAgentAnalytics(String range, int agentId, String source) {
        // The reply must contain data.analytics_url as a string. The agent id and source do not
        // appear in the callback, so the listener sees only the range.
        multichannelRepository.getAgentAnalytics(userRepository.getAppIdUser(), range, agentId, source, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsPerformancePresenterImpl.class));
        });
    }

    private void handleError(String range, Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        }else {
            // Errors without a message are not passed to the view.
            if (throwable.getMessage() != null){
                view.showError(range, throwable);
            }
        }
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface AnalyticsPerformanceListener {
        void showError(String range, Throwable throwable);
        void onAnalyticsReadyToLoad(String range, String url);
    }
}
