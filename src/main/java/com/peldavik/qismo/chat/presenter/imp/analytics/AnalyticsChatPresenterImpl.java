/*
 * Requests analytics page URLs from MultichannelRepository, using the app id held by
 * UserRepository. Each URL goes to an AnalyticsChatListener together with the range that was asked
 * for. There are three request kinds: overall, credit for one channel id, and per agent. All three
 * share one parsing step and one error path. setAnalyticsListener must be called before any reply
 * arrives, because the callbacks call the listener without a null check.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class AnalyticsChatPresenterImpl{

    private AnalyticsChatListener view;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;

    public AnalyticsChatPresenterImpl(UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void setAnalyticsListener(AnalyticsChatListener view) {
        this.view = view;
    }

    public void getAnalytics(String range) {
        multichannelRepository.getAnalytics(userRepository.getAppIdUser(), range, jsonObject -> {
            // Reads data.analytics_url from the reply. The range is echoed back so a listener with
            // several pending ranges can match each URL to its request.
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsChatPresenterImpl.class));
        });
    }

    public void getAnalyticsWaCredit(String range, int channel_id) {
        multichannelRepository.getAnalyticsWaCredit(userRepository.getAppIdUser(), range, channel_id, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsChatPresenterImpl.class));
        });
    }

    public void getAgentAnalytics(String range, int agentId, String source) {
        multichannelRepository.getAgentAnalytics(userRepository.getAppIdUser(), range, agentId, source, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsChatPresenterImpl.class));
        });
    }

    /**
     * Only the multichannel repository is detached. In this class userRepository is used only to
     * read the app id.
     */
    public void onDetach() {
        multichannelRepository.onDetach();
    }
    /**
     * Unauthorized failures go to UnauthorizedUtils with this class's line code. Any other failure
     * reaches showError only when it has a message, so a throwable with no message is dropped
     * without telling the view.
     */
    private void handleError(String range, Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable,lineCode);
        }else {
            if (throwable.getMessage() != null){
                view.showError(range, throwable);
            }
        }
    }

    public interface AnalyticsChatListener {
        void showError(String range, Throwable throwable);
        void onAnalyticsReadyToLoad(String range, String url);
    }
}
