/*
 * Drives agent assignment for a chat room: listing other agents with paging and search, listing
 * available agents, and assigning, adding and removing an agent. Each method forwards to
 * MultichannelRepository and passes the result to one AssignChatView callback. Every failure goes
 * through handleError, which posts unauthorized errors as an event and shows the rest on the view.
 * assignToAgent and addAgent both report to onAddAgent, so the view cannot tell them apart by
 * callback.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.addagent.AddAgentResponse;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

import java.util.List;

public class AssignChatPresenterImpl {

    private final MultichannelRepository multichannelRepository;
    private final AssignChatView view;

    public AssignChatPresenterImpl(MultichannelRepository multichannelRepository, AssignChatView view) {
        this.multichannelRepository = multichannelRepository;
        this.view = view;
    }

    /**
     * cursorAfter and search are passed through unchanged, for the repository's paging and search.
     */
    public void getOtherAgent(int roomId, String cursorAfter, String search) {
        multichannelRepository.getOtherAgent(roomId, cursorAfter, search,
                agentResponse -> view.onGetDataAgent(agentResponse),
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AssignChatPresenterImpl.class)));
    }

    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            view.showErrorMessage(throwable);
        }
    }

    public void assignToAgent(int roomId, int agentId, boolean isAutoResolved) {
        multichannelRepository.assignToAgent(roomId, agentId, isAutoResolved,
                addAgentResponse -> view.onAddAgent(addAgentResponse),
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AssignChatPresenterImpl.class)));
    }

    public void addAgent(int roomId, int agentId) {
        multichannelRepository.addAgent(roomId, agentId,
                addAgentResponse -> view.onAddAgent(addAgentResponse),
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AssignChatPresenterImpl.class)));
    }

    public void availableAgent(int roomId) {
        // The 8 and 1 are fixed arguments, sent the same on every call.
        multichannelRepository.availableAgent(roomId, 8, 1,
                data -> view.onAvailableAgent(data),
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(AssignChatPresenterImpl.class)));
    }


    public void removeAgent(int roomId, int agentId) {
        multichannelRepository.removeAgent(roomId, agentId, object -> {
            // Success is read from the raw JSON as data.status equal to "deleted", ignoring case;
            // any other status ends quietly with no view callback.
            boolean isSuccess = object.get("data").getAsJsonObject().get("status").getAsString().equalsIgnoreCase("deleted");
            if(isSuccess) {
                view.onRemoveAgent();
            }
        }, throwable -> handleError(throwable, ChatMultichannel.getLineCode(AssignChatPresenterImpl.class)));
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface AssignChatView {
        void onGetDataAgent(AgentResponse response);

        void onAddAgent(AddAgentResponse response);

        void showErrorMessage(Throwable throwable);

        void onAvailableAgent(List<AgentsItem> data);

        void onRemoveAgent();

    }
}
