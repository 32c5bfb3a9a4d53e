/*
 * Contract for starting a WhatsApp session chat: it exposes the phone, fetches broadcast templates
 * by query, category and page, binds component views by type and reports send readiness.
 */
package com.lordera.agent.presenter;

import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;

import java.util.List;

public interface OpenSessionChatPresenter {
    String getPhone();

    void setFirstWaBroadcastTemplate(List<HsmTemplatesItem> hsmTemplatesItemList);

    void getWaBroadcastTemplate(String query, String category, int page);

    void setComponentView(OpenSessionChatPresenterImpl.Type type, OpenSessionChatPresenterImpl.ComponentView view);

    void onDetach();

    void onReadyToSend(boolean allReady);

    void getWaHsm24MessageTemplate();
}
