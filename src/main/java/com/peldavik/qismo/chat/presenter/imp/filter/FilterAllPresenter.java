/*
 * Presenter for the chat filter screen, serving the channel, agent, tag and bot filter roles
 * through one object. Channel, tag and bot choices are read from and written to the shared
 * FilterHandler. Agent choices build up locally in agentIds until applyFilterAgent hands them
 * back. Network requests and agent selection changes act only when the attached view implements
 * the matching listener sub-interface, and failures are reported to it as message text.
 * getFilterActivated applies one stored filter, chosen by a fixed priority.
 */
package com.peldavik.qismo.chat.presenter.imp.filter;

import com.google.gson.JsonArray;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.channel.Channels;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.handler.filter.FilterHandler;
import com.peldavik.qismo.chat.presenter.FilterPresenter;

import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FilterAllPresenter implements FilterPresenter.Channels, FilterPresenter.Agents, FilterPresenter.Tags, FilterPresenter.Bots {

    /**
     * Page size passed to getListAgent, 10 unless setAgentsLimit changes it.
     */
    private int limit = 10;
    private String searchText = null;
    /**
     * Agent ids are kept as strings, so the int from addOrRemoveAgents is converted before any
     * lookup.
     */
    private Set<String> agentIds;
    private ChatRoomRepository chatRoomRepository;
    protected BaseListener filterView = null;
    protected final FilterHandler filterHandler;
    protected MultichannelRepository multichannelRepository;

    public FilterAllPresenter(FilterHandler filterHandler, MultichannelRepository multichannelRepository, ChatRoomRepository chatRoomRepository) {
        this.filterHandler = filterHandler;
        this.multichannelRepository = multichannelRepository;
        agentIds = new HashSet<>();
        this.chatRoomRepository = chatRoomRepository;
    }

    @Override
    public void getChannelFilter(Action<JsonArray> action) {
        // The channel list is converted to a JsonArray on the io scheduler, and the action runs on
        // the Android main thread. An error is only printed, and the action is not called.
        Observable.just(Channels.getAllList())
                .map(filterHandler::getChannelFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action::call, Throwable::printStackTrace);
    }

    @Override
    public Set<String> getChannel() {
        return filterHandler.getChannel();
    }

    @Override
    public Set<String> getMultipleChannel() {
        return filterHandler.getMultipleChannel();
    }

    @Override
    public void setAgentsLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public void setAgentsSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public void getAgents(int page, String cursor) {
        // Nothing is requested unless the attached view implements AgentListener. The "name" and
        // "agent" arguments are fixed for every call.
        if (filterView != null && filterView instanceof AgentListener ){
            multichannelRepository.getListAgent( limit, searchText,
                    page, cursor, "name", "agent",
                    response -> {
                        ((AgentListener) filterView).onGetAgents(response);
                    },
                    e -> filterView.showErrorMessage(e.getMessage()));
        }
    }

    @Override
    public void addOrRemoveAgents(int agentId, boolean isChecked) {
        // Because agentIds is a Set, checking the same agent twice keeps one entry. For example,
        // checking 5 twice gives {"5"}, and then unchecking 5 empties the set and sends
        // applyButton(false).
        if (filterView != null && filterView instanceof AgentListener ) {
            String id = String.valueOf(agentId);
            if (isChecked && !agentIds.contains(id)) {
                agentIds.add(id);
            } else if (!isChecked){
                agentIds.remove(id);
            }
            filterView.applyButton(!agentIds.isEmpty());
        }
    }

    /**
     * Returns the agents stored in the handler, not the pending selection in agentIds.
     */
    @Override
    public Integer[] getAgentIds() {
        return filterHandler.getAgents();
    }

    /**
     * The search text is pushed into the handler as a side effect. The set returned is the
     * presenter's own agentIds instance, so changes the caller makes to it show up in later
     * selections.
     */
    @Override
    public Set<String> applyFilterAgent() {
        filterHandler.setSearchText(searchText);
        return agentIds;
    }

    @Override
    public String getSearchText() {
        return searchText;
    }

    @Override
    public void getOptionTags() {
        if (filterView != null && filterView instanceof TagListener )  {
            chatRoomRepository.getOptionTags(tags -> ((TagListener) filterView).getOptionTags(tags),
                    e -> filterView.showErrorMessage(e.getMessage()));
        }
    }

    @Override
    public void getTags() {
        if (filterView != null && filterView instanceof TagListener )  {
            // null is passed as the first argument to the tag request.
            chatRoomRepository.getItemTags(null, tags -> ((TagListener) filterView).getItemTags(tags),
                    e -> filterView.showErrorMessage(e.getMessage()));
        }
    }

    @Override
    public Set<String> getTagsSelected() {
        return filterHandler.getTags();
    }

    @Override
    public void onAttachView(BaseListener filterView) {
        this.filterView = filterView;
    }

    @Override
    public void onDetachView() {

    }

    @Override
    public String getBot() {
        return filterHandler.getBot();
    }

    @Override
    public void setBot(boolean b) {
        // The handler keeps the bot flag as the string "true" or "false".
        filterHandler.setBot((b) ? "true" : "false");
    }

    /**
     * Only one filter is applied, in this order: channel (when either the single or the multiple
     * channel set is non-null), then bot when its value equals BOT_MODE.NOT_ACTIVE, then tags. For
     * example, with both channels and tags set, only the channel filter is applied. When none of
     * these holds, the filtered state is cleared.
     */
    public void getFilterActivated() {
        if (filterHandler.getMultipleChannel() != null || filterHandler.getChannel() != null) {
            filterHandler.applyFilterByChannel();
            return;
        }

        if (filterHandler.getBot().equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString())) {
            filterHandler.applyFilterByBot();
            return;
        }

        if (filterHandler.getTags() != null) {
            filterHandler.applyFilterByTag();
            return;
        }

        filterHandler.clearFiltered();
    }

    /**
     * Every listener is given error text, control over the apply button and its type mode.
     * getDataFilterResult lets the caller choose the result type T.
     */
    public interface BaseListener {

        void showErrorMessage(String message);

        <T> T getDataFilterResult(String typeMode);

        void applyButton(boolean b);

        String getTypeMode();
    }

    public interface AgentListener extends BaseListener {

        void onGetAgents(AgentResponse userInfo);
    }

    public interface TagListener extends BaseListener {

        void getItemTags(ItemTags response);

        void getOptionTags(ItemTags response);
    }

}
