/*
 * Declares the filter operations the chat list uses: reading and writing the stored selection,
 * choosing one filter kind and notifying a ChatFilterHandler.FilterListener, and building request
 * bodies for filtering, searching and paging as single-item Observables.
 */
package com.lordera.agent.handler.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordera.agent.data.datastore.local.SharedPrefFilter;

import java.util.List;
import java.util.Set;

import rx.Observable;

public interface FilterHandler {
    SharedPrefFilter getDbFilter();


    void setSearchText(String text);

    Set<String> getTags();

    Set<String> getChannel();

    Set<String> getMultipleChannel();

    String getBot();

    void setBot(String bot);

    Integer[] getAgents();

    void setAgents(Set<String> agents);

    void createFilterByChannels(Set<String> channels, Set<String> multipleChannels);

    void createFilterByAgents(Set<String> agents);

    void createFilterByTags(Set<String> tags);

    void createFilterByBot(String botSelected);

    void applyFilterByChannel();

    void applyFilterByBot();

    void applyFilterByTag();

    void applyFilterByAgent();

    void clearFiltered();

    void prepareForSearch();

    /**
     * ChatFilterHandler calls this listener from its apply and clear methods, and only
     * applyFilterByChannel checks it for null.
     */
    void setFilterListener(ChatFilterHandler.FilterListener filterListener);

    JsonArray getChannelFilter(List<String> channels);

    Observable<JsonObject> onLoadMore(String cursorAfter, JsonObject jsonObject);

    Observable<JsonObject> createSearch(String query,int limit);

    Observable<JsonObject> createFilter(ChatFilterHandler.DataToFilter data,int limit);

}
