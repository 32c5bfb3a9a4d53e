/*
 * Keeps the chat list's filter selection in a SharedPrefFilter, passes the chosen filter to a
 * FilterListener, and turns a DataToFilter snapshot into the JSON body of a chat filter or search
 * request. Each createFilterBy method clears the other three filter kinds (channel, agent, tag,
 * bot) before storing its own and calling the matching applyFilterBy method, so only the newest
 * kind stays stored. createFilter and createSearch each emit one JsonObject, and onLoadMore
 * rewrites the cursor of an earlier body for the next page. createFilter blocks on the channel
 * repository through getChannelFilter while it builds the channels array.
 */
package com.lordera.agent.handler.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordera.agent.data.datastore.local.SharedPrefFilter;
import com.lordera.agent.data.model.channel.BaseChannelsItem;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.util.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Emitter;
import rx.Observable;

public class ChatFilterHandler implements FilterHandler {

    /**
     * Filter types held by DataToFilter; createFilter maps each one to a serve_status or status
     * value in the request body.
     */
    public static final int TYPE_ALL = 1;
    public static final int TYPE_SERVED = 2;
    public static final int TYPE_UNSERVED = 3;
    public static final int TYPE_RESOLVED = 4;

    /**
     * Receives the apply and clear callbacks; it stays null until setFilterListener is called, and
     * applyFilterByChannel is the only apply method that checks for that.
     */
    private FilterListener filterListener;


    /**
     * Holds the current selection; the getters and setters below read or write it directly with no
     * copy kept here.
     */
    private final SharedPrefFilter sharedPrefFilter;

    private final ChatRoomRepository chatRoomRepository;

    public ChatFilterHandler(ChatRoomRepository chatRoomRepository, SharedPrefFilter sharedPrefFilter) {
        this.chatRoomRepository = chatRoomRepository;
        this.sharedPrefFilter = sharedPrefFilter;
    }

    @Override
    public SharedPrefFilter getDbFilter() {
        return this.sharedPrefFilter;
    }

    @Override
    public void setSearchText(String text) {
        sharedPrefFilter.setSearchText(text);
    }

    @Override
    public Set<String> getTags() {
        return sharedPrefFilter.getTags();
    }

    @Override
    public Set<String> getChannel() {
        return sharedPrefFilter.getChannel();
    }

    @Override
    public Set<String> getMultipleChannel() {
        return sharedPrefFilter.getMultipleChannel();
    }

    @Override
    public String getBot() {
        return sharedPrefFilter.getBotMode();
    }

    @Override
    public void setBot(String bot) {
        sharedPrefFilter.setBotMode(bot);
    }

    @Override
    public Integer[] getAgents() {
        return sharedPrefFilter.getAgentIds();
    }

    @Override
    public void setAgents(Set<String> agents) {
        sharedPrefFilter.setAgentIds(agents);
    }

    /**
     * Clears the bot, tag and agent filters first so that only the channel selection remains, then
     * notifies the listener.
     */
    @Override
    public void createFilterByChannels(Set<String> channels, Set<String> multipleChannels) {
        sharedPrefFilter.clearBotFilter();
        sharedPrefFilter.clearTags();
        sharedPrefFilter.clearAgentIds();
        sharedPrefFilter.setChannel(channels);
        sharedPrefFilter.setMultipleChannel(multipleChannels);
        applyFilterByChannel();
    }

    /**
     * Same pattern for agents: the channel, bot and tag filters are cleared before the agent ids
     * are stored and applied.
     */
    @Override
    public void createFilterByAgents(Set<String> agents) {
        sharedPrefFilter.clearFilterChannel();
        sharedPrefFilter.clearBotFilter();
        sharedPrefFilter.clearTags();
        sharedPrefFilter.setAgentIds(agents);
        applyFilterByAgent();
    }

    @Override
    public void createFilterByTags(Set<String> tags) {
        sharedPrefFilter.clearFilterChannel();
        sharedPrefFilter.clearBotFilter();
        sharedPrefFilter.clearAgentIds();
        sharedPrefFilter.setTags(tags);
        applyFilterByTag();
    }

    @Override
    public void createFilterByBot(String botSelected) {
        sharedPrefFilter.clearFilterChannel();
        sharedPrefFilter.clearTags();
        sharedPrefFilter.clearAgentIds();
        sharedPrefFilter.setBotMode(botSelected);
        applyFilterByBot();
    }

    @Override
    public void applyFilterByChannel() {
        if (filterListener!=null) {


        // Copies each stored set into a list, leaving a null set as null; the listener's reset
        // flag is true only when a channel set exists.
        ArrayList<String> channel = sharedPrefFilter.getChannel()!=null? new ArrayList<>(sharedPrefFilter.getChannel()):null;
        ArrayList<String> multipleChannel = sharedPrefFilter.getMultipleChannel() !=null ? new ArrayList<>(sharedPrefFilter.getMultipleChannel()):null;

        filterListener.applyFilterByChannel(channel,multipleChannel, channel !=null);}

    }

    @Override
    public void applyFilterByBot() {
        filterListener.applyFilterByBot(sharedPrefFilter.getBotMode());
    }

    @Override
    public void applyFilterByTag() {
        // An empty tag set is reported to the listener as null rather than as an empty list.
        if(sharedPrefFilter.getTags().size()>0) {

            List<String> tag = new ArrayList<>(sharedPrefFilter.getTags());
            List<String> tags = new ArrayList<>();

            for (int i =0;i<tag.size();i++){
                // Only the text before the first underscore of each stored tag is passed on, e.g.
                // "12_Urgent" becomes "12"; every stored tag is expected to contain an underscore.
                tags.add(tag.get(i).substring(0,tag.get(i).indexOf("_")));
            }

            filterListener.applyFilterByTag(tags);

        }else {
            filterListener.applyFilterByTag(null);
        }
    }

    @Override
    public void applyFilterByAgent() {
        Integer[] agentIds = sharedPrefFilter.getAgentIds();
        // An empty agent array is likewise reported as null.
        filterListener.applyFilterByAgent(agentIds.length > 0 ? agentIds : null);
    }

    /**
     * Wipes every stored filter and then tells the listener; prepareForSearch wipes the same data
     * without notifying anyone.
     */
    @Override
    public void clearFiltered() {
        sharedPrefFilter.clearData();
        filterListener.clearFiltered();
    }

    @Override
    public void prepareForSearch() {
        sharedPrefFilter.clearData();
    }

    @Override
    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Loads the channel list from the repository and blocks until it arrives, then adds the
     * entries of each requested source in the order of channels_name. A null result or any error
     * gives an empty array.
     */
    @Override
    public JsonArray getChannelFilter(List<String> channels_name) {
        return chatRoomRepository.getChannel().map((channels) -> {
            JsonArray  jsonArray = new JsonArray();

            if(channels!=null) {

                for (int j = 0; j < channels_name.size(); j++) {
                    // Each source name selects its own channel list; a null list is skipped inside
                    // addToChannelList.
                    addToChannelList(jsonArray, channels_name.get(j), channels.getData().getChannelsBySource(channels_name.get(j)));
                }
                return jsonArray;
            } else {
                return jsonArray;
            }
        }).onErrorReturn(throwable -> new JsonArray()).toBlocking().single();
    }

    /**
     * Appends one filter item per non-null channel. For the "custom" source the item's source is
     * the channel's identifier key instead of "custom", and for "fb" the name comes from the
     * profile name instead of the channel name.
     */
    private <U extends BaseChannelsItem,T extends List<U>> void addToChannelList(JsonArray channelListFilter, String channel, T item){
        if (item == null){
            return;
        }
        for (int i = 0; i<item.size() ; i++){
            BaseChannelsItem data=item.get(i);
            if (data!=null)
                channelListFilter.add(createFilterItem(data.getId(),channel.equals("custom") ? data.getIdentifierKey() : channel, channel.equals("fb") ? data.getProfileName() : data.getName()));
        }
    }

    /**
     * Builds the channel_id, source and name object that createFilter later matches by source or
     * channel_id and strips of its name.
     */
    private JsonObject createFilterItem(int channel_id, String source, String name){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("channel_id",channel_id);
        jsonObject.addProperty("source", source);
        jsonObject.addProperty("name",name);
        return jsonObject;
    }

    /**
     * Reuses the previous request body for the next page: the map changes prevJsonObj in place and
     * emits that same object with the new cursor_after.
     */
    @Override
    public Observable<JsonObject> onLoadMore(String cursorAfter, JsonObject prevJsonObj) {
        return Observable.just(prevJsonObj)
                .map(object -> {
                    object.remove("cursor_after");
                    object.addProperty("cursor_after", cursorAfter);
                    return object;
                });
    }

    /**
     * Builds a name search body with an empty channels array, no bot or status filter and an empty
     * cursor_after.
     */
    @Override
    public Observable<JsonObject> createSearch(String key,int limit) {
        return Observable.create((Emitter<JsonObject> emitter) -> {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", key);
            jsonObject.add("channels", new JsonArray());
            // Gson stores a null value as JSON null, so these keys are still present in the body.
            jsonObject.add("is_handled_by_bot", null);
            jsonObject.add("status",null);
            jsonObject.addProperty("limit", limit);
            jsonObject.addProperty("cursor_after","");
            emitter.onNext(jsonObject);
            emitter.onCompleted();
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Channels, bot mode, tags and agents fill channels, is_handled_by_bot, tag_ids and user_ids,
     * and the filter type then sets serve_status or status. When an expiry channel is combined
     * with TYPE_RESOLVED the single item emitted is null instead of a body, so subscribers must
     * accept a null item.
     */
    @Override
    public Observable<JsonObject> createFilter(DataToFilter dataToFilter, int limit) {
        return Observable.create((Emitter<JsonObject> emitter) -> {
            JsonObject jsonObject = new JsonObject();
            // The channels key is added only for a non-empty channel list; otherwise it is absent
            // from the body.
            if (dataToFilter.getFilterChannel() != null) {
                if (dataToFilter.getFilterChannel().size()!=0){
                    boolean isExpired = false;
                    List<String> channels = dataToFilter.getFilterChannel();
                    // Only the first expiry status counts; combined with resolved chats it yields no request
                    for (String s : channels) {
                        if (s.equals("wa_expired")) {
                            jsonObject.addProperty("status", "expired");
                            if (dataToFilter.getFilterType() == TYPE_RESOLVED) {
                                isExpired = true;
                            }
                            break;
                        } else if (s.equals("wa_almost_expired")) {
                            jsonObject.addProperty("status", "almost_expired");
                            if (dataToFilter.getFilterType() == TYPE_RESOLVED) {
                                isExpired = true;
                            }
                            break;
                        }
                    }

                    // Ends the stream at once with a null item rather than an error, and no other
                    // keys are built.
                    if (isExpired) {
                        emitter.onNext(null);
                        emitter.onCompleted();
                        return;
                    }
                    // The lookup runs once for all selected sources and blocks this emitter until
                    // the repository answers.
                    JsonArray channelEntries = getChannelFilter(channels);
                    JsonArray jsonArray = new JsonArray();
                    // When "telegram" is selected, every loaded entry whose source equals
                    // "telegram" is copied in; other plain source names add nothing in this loop.
                    for (String s : channels) {
                        if (s.equals("telegram")) {
                            for (int j = 0; j < channelEntries.size(); j++) {
                                addAbdRemove("source", s, jsonArray, channelEntries.get(j).getAsJsonObject());
                            }
                            break;
                        }
                    }

                    // Each multiple-channel value ends in a channel id after its last underscore,
                    // e.g. "wa_42" matches the entries whose channel_id is 42.
                    if (dataToFilter.getFilterMultipleChannel() != null && channelEntries!=null) {
                        for (String s : dataToFilter.getFilterMultipleChannel()) {
                            for (int j = 0; j < channelEntries.size(); j++) {
                                addAbdRemove("channel_id", s.substring(s.lastIndexOf("_") + 1), jsonArray, channelEntries.get(j).getAsJsonObject());
                            }
                        }
                    }
                    jsonObject.add("channels", jsonArray);
                }
            }

            if (dataToFilter.getFilterBot() != null && !dataToFilter.getFilterBot().equals("")) {
                // Boolean.parseBoolean ignores case, so "TRUE" or "true" gives true and any other
                // non-empty text gives false; a null or empty mode sends JSON null.
                jsonObject.addProperty("is_handled_by_bot",Boolean.parseBoolean(dataToFilter.getFilterBot().toLowerCase()));
            } else {
                jsonObject.add("is_handled_by_bot", null);
            }

            // A null tag or agent list leaves the key set to JSON null instead of an empty array.
            JsonArray tags = null;
            if (dataToFilter.getFilterTags() != null) {
                tags = new JsonArray();
                for (String s : dataToFilter.getFilterTags()) {
                    tags.add(s);
                }
            }

            JsonArray agents = null;
            if (dataToFilter.getFilterAgents() != null) {
                agents = new JsonArray();
                for (Integer s : dataToFilter.getFilterAgents()) {
                    agents.add(s.intValue());
                }
            }

            jsonObject.add("tag_ids", tags);
            jsonObject.add("user_ids", agents);

            // TYPE_ALL asks only for served chats when the session user is an agent and sends an
            // empty serve_status otherwise; TYPE_RESOLVED sets status to "resolved" and no
            // serve_status.
            if (dataToFilter.getFilterType() == TYPE_ALL && SessionManager.isAgent()) {
                jsonObject.addProperty("serve_status", "served");
            } else if (dataToFilter.getFilterType() == TYPE_ALL) {
                jsonObject.addProperty("serve_status", "");
            } else if (dataToFilter.getFilterType() == TYPE_UNSERVED) {
                jsonObject.addProperty("serve_status", "unserved");
            } else if (dataToFilter.getFilterType() == TYPE_SERVED) {
                jsonObject.addProperty("serve_status", "served");
            } else if (dataToFilter.getFilterType() == TYPE_RESOLVED) {
                jsonObject.remove("status");
                jsonObject.addProperty("status", "resolved");
            }

            jsonObject.addProperty("limit", limit);
            // The first page starts with a JSON null cursor; onLoadMore replaces it for later
            // pages.
            jsonObject.add("cursor_after", null);
            emitter.onNext(jsonObject);
            emitter.onCompleted();
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Adds entry to target when its key property, read as a string, equals value. The name is
     * removed from the same object held in channelEntries, so the change also shows there.
     */
    private void addAbdRemove(String key, String value, JsonArray target, JsonObject entry) {
        if (entry.get(key) != null && !entry.get(key).isJsonNull() && value.equals(entry.get(key).getAsString())) {
            entry.remove("name");
            target.add(entry);
        }
    }


    /**
     * Holds one request's filter selection and its paging state. set can be called again to
     * replace the selection, while page and the cursor list are kept until reset.
     */
    public static class DataToFilter {

        /**
         * Values for filterStatus, compared by validateStatus.
         */
        public static final int STATUS_NORMAL = 1;
        public static final int STATUS_FILTER = 2;
        public static final int STATUS_SEARCH = 3;

        private List<String> filterChannel, filterMultipleChannel;
        private String filterBot;
        private List<String> filterTags;
        private Integer[] filterAgents;
        private int filterStatus = STATUS_NORMAL;
        private final int filterType;
        private String searchDataName;
        private int page = 1;

        private final List<String> cursorAfter = new ArrayList<>();


        public DataToFilter(int filterType) {
            this.filterType = filterType;
        }

        public synchronized DataToFilter set(List<String> filterChannel,List<String> filterMultipleChannel, String filterBot, List<String> filterTags, Integer[] filterAgents, String searchDataName) {
            // A null channel list becomes a one-item list holding "all", so createFilter always
            // enters its channel branch.
            this.filterChannel = filterChannel == null ? allChannel() : filterChannel;
            this.filterMultipleChannel = filterMultipleChannel;
            this.filterBot = filterBot;
            this.filterTags = filterTags;
            this.filterAgents = filterAgents;
            this.searchDataName = searchDataName;
            return this;
        }

        private List<String> allChannel(){
            List<String> channel = new ArrayList<>();
            channel.add("all");
            return channel;
        }

        public String getSearchDataName() {
            return searchDataName;
        }

        private List<String> getFilterChannel() {
            return filterChannel;
        }

        private List<String> getFilterMultipleChannel() {
            return filterMultipleChannel;
        }

        private String getFilterBot() {
            return filterBot;
        }

        private List<String> getFilterTags() {
            return filterTags;
        }

        private Integer[] getFilterAgents() {
            return filterAgents;
        }

        public int getFilterType() {
            return filterType;
        }

        public synchronized void setFilterStatus(int status) {
            this.filterStatus = status;
        }

        public synchronized boolean validateStatus(int textStatus) {
            return filterStatus == textStatus;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        /**
         * Keeps cursors in first-seen order and ignores repeats, e.g. adding a, b, a leaves [a,
         * b], so getLastCursor gives b and getCursorBefore gives a.
         */
        public void addCursorAfter(String cursorAfter) {
            if (this.cursorAfter.isEmpty() || !this.cursorAfter.contains(cursorAfter))
                this.cursorAfter.add(cursorAfter);
        }

        public String getLastCursor() {
            return this.cursorAfter.isEmpty() ? "" : this.cursorAfter.get(this.cursorAfter.size() - 1);
        }

        /**
         * Needs at least two stored cursors; with fewer it returns an empty string, as
         * getLastCursor does with none.
         */
        public String getCursorBefore() {
            return this.cursorAfter.size() > 1 ? this.cursorAfter.get(this.cursorAfter.size() - 2) : "";
        }

        /**
         * Returns paging to page 1 with no cursors, keeping the filter selection, type and status.
         */
        public void reset() {
            page = 1;
            cursorAfter.clear();
        }

    }


    /**
     * The handler passes null for an empty tag or agent selection and for a missing channel set.
     */
    public interface FilterListener {
        void applyFilterByChannel(List<String> channelId,List<String> multipleChannels, boolean reset);

        void applyFilterByBot(String botStatus);

        void applyFilterByTag(List<String> tags);

        void applyFilterByAgent(Integer[] users);

        void clearFiltered();
    }

    public enum BOT_MODE {
        ENABLE, DISABLE, NOT_ACTIVE
    }

}
