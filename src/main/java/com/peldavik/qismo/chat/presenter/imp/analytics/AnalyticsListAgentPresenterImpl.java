/*
 * Loads one page of the agent list and passes the AgentResponse to the listener. That listener
 * must be set with setAnalyticsAgentListener first. Its AnalyticsChatListener is a separate nested
 * type from the one in AnalyticsChatPresenterImpl.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

public class AnalyticsListAgentPresenterImpl{

    private AnalyticsChatListener view;
    private MultichannelRepository multichannelRepository;

    public AnalyticsListAgentPresenterImpl(MultichannelRepository multichannelRepository) {
        this.multichannelRepository = multichannelRepository;
    }

    public void setAnalyticsAgentListener(AnalyticsChatListener view) {
        this.view = view;
    }

    public void getListAgent(int limit, String search, int page, String cursorAfter) {
        // The two arguments after cursorAfter are always null. limit, search, page and cursorAfter
        // are forwarded unchanged, so the caller drives paging entirely.
        multichannelRepository.getListAgent(limit, search, page, cursorAfter, null, null, agentResponse -> {
            view.onGetDataAgent(agentResponse);
        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(AnalyticsListAgentPresenterImpl.class));
        });
    }

    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        }else {
            // Failures with no message are dropped rather than shown.
            if (throwable.getMessage() != null){
                view.showError(throwable);
            }
        }
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface AnalyticsChatListener {
        void showError(Throwable throwable);

        void onGetDataAgent(AgentResponse data);
    }
}
