/*
 * Groups four presenter contracts for the filter screens: bots, channels, tags and agents. Each
 * one is bound to FilterAllPresenter.BaseListener. Together they keep the current selections and
 * expose them as sets of strings.
 */
package com.peldavik.qismo.chat.presenter;

import com.google.gson.JsonArray;
import com.lordera.agent.common.Action;
import com.lordera.agent.ui.base.BasePresenter;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;

import java.util.Set;

public class FilterPresenter {
    public interface Bots extends BasePresenter<FilterAllPresenter.BaseListener>{
        void setBot(boolean bot);
        String getBot();
    }

    public interface Channels extends BasePresenter<FilterAllPresenter.BaseListener>{
        Set<String> getMultipleChannel();
        Set<String> getChannel();
        /**
         * Returns its result through the Action callback, while the other members of Channels
         * return sets directly.
         */
        void getChannelFilter(Action<JsonArray> action);


    }

    public interface Tags extends BasePresenter<FilterAllPresenter.BaseListener>{
        Set<String> getTagsSelected();

        void getTags();

        void getOptionTags();
    }

    public interface Agents extends BasePresenter<FilterAllPresenter.BaseListener>{
        /**
         * Agent ids are ints here and Integer[] in getAgentIds, but applyFilterAgent returns them
         * as a Set of strings.
         */
        void addOrRemoveAgents(int agentId, boolean isChecked);
        Set<String> applyFilterAgent();
        /**
         * Sets the page size that getAgents uses.
         */
        void setAgentsLimit(int limit);
        void setAgentsSearchText(String s);
        String getSearchText();

        /**
         * Loads the given page of agents after cursorAfter, filtered by the search text set through
         * setAgentsSearchText.
         */
        void getAgents(int page, String cursorAfter);

        Integer[] getAgentIds();
    }
}
