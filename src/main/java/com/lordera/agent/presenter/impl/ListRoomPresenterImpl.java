/*
 * Presents the agent's room list. Rooms come either page by page from ChatRoomRepository or
 * through filter JSON built by FilterHandler, and each result reaches the attached ListRoomView
 * only while one is attached. The presenter is also FilterHandler's listener and passes the filter
 * changes it receives on to its own registered FilterListeners. Opening a room goes through the
 * Peldavik API, marks an unread incoming last comment as read, and picks a group or a single chat
 * page. Filtered loads answered with HTTP 429 are retried on a single-thread scheduler.
 */
package com.lordera.agent.presenter.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.channelsid.ChannelsId;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.filterchannel.FilterResponse;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.handler.filter.FilterHandler;
import com.lordera.agent.presenter.ListRoomPresenter;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.remote.HttpErrorUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.data.remote.PeldavikPusherApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ListRoomPresenterImpl implements ListRoomPresenter<ListRoomPresenterImpl.ListRoomView>,
        ChatFilterHandler.FilterListener {

    private final ChatRoomRepository chatRoomRepository;
    private final FilterHandler filterHandler;
    private final int limit;
    /**
     * Listeners that receive the filter events passed on by applyFilter, kept in registration
     * order; registerFilterListener keeps duplicates out.
     */
    private final List<FilterListener> filterListeners = new ArrayList<>();
    /**
     * A single worker thread used only to schedule the 429 retries, so retries run one at a time.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Null before onAttachView and after onDetachView; isViewActive tests exactly this.
     */
    private ListRoomView view;
    /**
     * Holds the latest open-room request so that onDetachView can cancel it; each openChatRooms
     * call replaces it.
     */
    private Subscription subscriptionOpenChatRoom;


    public ListRoomPresenterImpl(ChatRoomRepository chatRoomRepository, FilterHandler filterHandler, int limit) {
        this.chatRoomRepository = chatRoomRepository;
        // Registers this presenter as the handler's listener, so filter changes made through the
        // handler come back to the applyFilterBy methods below.
        filterHandler.setFilterListener(this);
        this.filterHandler = filterHandler;
        this.limit = limit;
    }

    @Override
    public void onAttachView(ListRoomView view) {
        this.view = view;
    }

    @Override
    public void onDetachView() {
        // Cancels any in-flight open-room request so it cannot reach the view after detach, then
        // tells the repository to detach and drops the view.
        if (subscriptionOpenChatRoom != null) subscriptionOpenChatRoom.unsubscribe();
        chatRoomRepository.onDetach();
        view = null;
    }

    @Override
    public void onDetachRoomsApiFilter() {
        chatRoomRepository.onDetachFilter();
    }

    @Override
    public void loadChatRooms(int page) {
        loadChatRooms(page, false);
    }

    @Override
    public void autoRefreshChatRooms() {
        // Auto refresh always reloads page 1 and, unlike loadChatRooms, does not move the view's
        // page counter forward.
        loadChatRooms(1, true);
    }

    /**
     * On onNext the view's page advances to page + 1 (page 2 yields 3), unless this is an auto
     * refresh, and the view is asked to check bot handling. On onSuccess the rooms are shown. On
     * onError the error is reported with this class's line code. All three are ignored while no
     * view is attached.
     */
    private void loadChatRooms(int page, boolean isAutoRefresh) {
        chatRoomRepository.getChatRooms(page, limit,
                onNext -> {
                    if (isViewActive()) {
                        if (!isAutoRefresh)
                            view.onNextPage(page + 1);
                        view.checkHandleByBot();
                    }
                }, onSuccess -> {
                    if (isViewActive())
                        view.onShowRooms(onSuccess);
                }, onError -> {
                    if (isViewActive())
                        view.onErrorMessage(onError, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                });
    }

    private boolean isViewActive() {
        return view != null;
    }

    @Override
    public void openChatRooms(long roomId, Runnable onLoadRoomById) {
        // Fetches the room with its messages from Peldavik, then resolves it through the repository.
        // On success the pending onLoadRoomById runnable is cancelled before the room opens.
        subscriptionOpenChatRoom = PeldavikApi.getInstance().getChatRoomWithMessages(roomId)
                .flatMap(pair -> chatRoomRepository.getRoomById(pair.first, onError -> {
                            // A failure while resolving the room in the repository is reported
                            // here, apart from the outer error handler below.
                            if (isViewActive())
                                view.onErrorMessage(onError, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                        })
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikChatRoom -> {
                    // onLoadRoomById is cancelled only on success; if the request fails, it stays
                    // scheduled.
                    PeldavikAndroidUtil.cancelRunOnUIThread(onLoadRoomById);
                    openChatRoom(peldavikChatRoom);
                }, throwable -> {
                    // A message exactly equal to "HTTP 403 ", "403", "HTTP 401 " or "401" triggers
                    // validateChatRoom; note the trailing space on the HTTP forms. Any other
                    // message, or none, is passed to the view as an error.
                    if (throwable != null && throwable.getMessage() != null && (throwable.getMessage().equals("HTTP 403 ") ||
                            throwable.getMessage().equals("403") || throwable.getMessage().equals("HTTP 401 ") ||
                            throwable.getMessage().equals("401"))
                    ) validateChatRoom(roomId);
                    else
                        view.onErrorMessage(throwable, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                });
    }

    @Override
    public void openChatRoom(PeldavikChatRoom chatRoom) {
        // Without an SDK user the app is force-logged out and no room opens.
        if (!PeldavikCore.hasSetupUser()) {
            ChatMultichannel.getInstance().forceLogout("User not setup", ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
            return;
        }

        //*== Mark the last comment as read ==*//
        if (!chatRoom.getLastComment().isMyComment() && chatRoom.getLastComment().getState() != PeldavikComment.STATE_READ) {
            // Runs only when the last comment is incoming and not yet STATE_READ. The condition
            // dereferences getLastComment without a null check, so the room must have a last
            // comment.
            PeldavikPusherApi.getInstance().markAsRead(chatRoom.getId(), chatRoom.getLastComment().getId());
        }

        // Group rooms and one-to-one rooms open different pages.
        if (chatRoom.isGroup()) {
            view.showGroupChatRoomPage(chatRoom);
        } else {
            view.showChatRoomPage(chatRoom);
        }
    }

    /**
     * Reached only after a 401 or 403 while opening a room. If the repository validation succeeds,
     * the view is told "cannot find chatroom"; otherwise the error is shown.
     */
    private void validateChatRoom(long roomId) {
        chatRoomRepository.validateChatRoom(roomId, onSuccess -> {
                    if (isViewActive()) view.showMessage("cannot find chatroom");
                },
                onError -> {
                    if (isViewActive())
                        view.onErrorMessage(onError, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                }
        );
    }

    //========== API filter =============
    @Override
    public void autoRefreshChatRoomsApiFilter(JsonObject jsonFilterToAutoRefresh) {
        // Auto refresh reuses the given filter JSON with an empty cursor.
        loadChatRoomsApiFilter("", null, jsonFilterToAutoRefresh, true);
    }

    @Override
    public void loadChatRoomsApiFilter(String cursorAfter, ChatFilterHandler.DataToFilter dataToFilter, JsonObject jsonFilter) {
        loadChatRoomsApiFilter(cursorAfter, dataToFilter, jsonFilter, false);
    }

    @Override
    public void loadMoreChatRoomsApiFilter(String cursorAfter, JsonObject jsonFilterToLoadMore) {
        // Load more passes no DataToFilter, so getJsonToFilter takes the jsonFilter branch and
        // pages from cursorAfter.
        loadChatRoomsApiFilter(cursorAfter, null, jsonFilterToLoadMore, false);
    }

    @Override
    public void loadSearchChatRoomsApiFilter(ChatFilterHandler.DataToFilter dataToFilter) {
        // Search starts with an empty cursor and no JSON, so the filter JSON is built from
        // dataToFilter.
        loadChatRoomsApiFilter("", dataToFilter, null, false);
    }

    /**
     * appId receives the cursor from every caller and goes to getJsonToFilter as cursorAfter. The
     * built JSON is sent to the view before the repository uses it. The new cursor is forwarded to
     * the view except during auto refresh.
     */
    private void loadChatRoomsApiFilter(String appId, ChatFilterHandler.DataToFilter dataToFilter, JsonObject jsonFilter, boolean isAutoRefresh) {
        chatRoomRepository.getChatRoomsApiFilter(getJsonToFilter(appId, dataToFilter, jsonFilter).doOnNext(jsonFilters -> {
                    if (isViewActive()) view.onJsonFilter(jsonFilters);
                }),
                cursorAfter -> {
                    if (isViewActive() && !isAutoRefresh)
                        view.onCursor(cursorAfter);
                },
                onSuccess -> {
                    if (isViewActive()) {
                        view.checkHandleByBot();
                        view.onShowRoomsApi(onSuccess);
                    }
                },
                onError -> {
                    // A 429 is not shown to the user; it is handed to onLoadAgainApiFilter with
                    // the same arguments.
                    if (HttpErrorUtils.validateError(onError, 429)) {
                        onLoadAgainApiFilter(appId, dataToFilter, jsonFilter, isAutoRefresh);
                    } else if (isViewActive()) {
                        view.onErrorMessage(onError, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                    }

                });
    }

    /**
     * Branch order matters. A non-null jsonFilter wins and is paged from cursorAfter. Otherwise a
     * null dataToFilter yields an empty Observable that emits no JSON, a non-empty search name
     * builds a search, and anything else builds a full filter. For example, a search for "abc"
     * reaches createSearch("abc", limit).
     */
    private Observable<JsonObject> getJsonToFilter(String cursorAfter, ChatFilterHandler.DataToFilter dataToFilter, JsonObject jsonFilter) {
        if (jsonFilter != null) return filterHandler.onLoadMore(cursorAfter, jsonFilter);
        if (dataToFilter == null)
            return Observable.empty();
        if (dataToFilter.getSearchDataName() != null && !dataToFilter.getSearchDataName().isEmpty())
            return filterHandler.createSearch(dataToFilter.getSearchDataName(), limit);
        else
            return filterHandler.createFilter(dataToFilter, limit);

    }

    /**
     * Auto refresh requests are dropped on 429 instead of retried. Other requests rerun on the
     * executor thread, and each further 429 schedules another retry.
     */
    private void onLoadAgainApiFilter(String cursorAfter, ChatFilterHandler.DataToFilter dataToFilter, JsonObject jsonFilter, boolean isAutoRefresh) {
        if (isAutoRefresh) return;

        //== Retry after one second ==//
        executorService.schedule(() ->
                        loadChatRoomsApiFilter(cursorAfter, dataToFilter, jsonFilter, isAutoRefresh),
                1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void checkListFilter(List<CustomerRoom> customerRoomList, int roomType, Action<List<CustomerRoom>> action) {
        // An empty list does nothing and never calls action.
        if (customerRoomList.size() > 0) {
            Observable.from(customerRoomList)
                    .map(customerRoomModel -> {
                        List<PeldavikChatRoom> optionCustomerRoom = chatRoomRepository.checkListFilter(customerRoomList);
                        // A null or empty repository answer maps to null, which the subscriber
                        // below skips.
                        if (optionCustomerRoom == null || optionCustomerRoom.size() == 0) return null;
                        List<CustomerRoom> optionsList = new ArrayList<>();

                        for (int i = 0; i < optionCustomerRoom.size(); i++) {
                            boolean isWaiting = optionCustomerRoom.get(i).getOptions().optBoolean("is_waiting");
                            boolean isResolved = optionCustomerRoom.get(i).getOptions().optBoolean("is_resolved");
                            if (customerRoomModel.getRoomId().equals(String.valueOf(optionCustomerRoom.get(i).getId()))) {
                                // roomType 3 keeps rooms that are not waiting or are resolved;
                                // roomType 2 keeps rooms that are waiting or resolved; other types
                                // keep none. For example, is_waiting true with is_resolved false
                                // passes for type 2 but not for type 3. Missing keys read as false
                                // through optBoolean.
                                if (((!isWaiting || isResolved) && roomType == 3) ||
                                        ((isWaiting || isResolved) && roomType == 2)) {
                                    // The matched model is changed in place, taking the flags read
                                    // from the room options.
                                    customerRoomModel.setIsWaiting(isWaiting);
                                    customerRoomModel.setIsResolved(isResolved);
                                    optionsList.add(customerRoomModel);
                                }
                            }
                        }

                        return optionsList;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(customerRoomModels -> {
                        if (customerRoomModels != null && customerRoomModels.size() > 0) {
                            action.call(customerRoomModels);
                        }
                    }, throwable -> {
                        // Errors from the repository check go to the view with this class's line
                        // code, but only while a view is attached.
                        if (isViewActive())
                            view.onErrorMessage(throwable, ChatMultichannel.getLineCode(ListRoomPresenterImpl.class));
                    });
        }
    }

    @Override
    public void getBot() {
        // Only the bot-enabled flag reaches the view; failures are logged and not shown.
        chatRoomRepository.getBot(onSuccess -> {
                    if (isViewActive()) view.getBot(onSuccess.getData().isIsBotEnabled());
                },
                onError -> Log.e(getClass().getName(), "getBot list message: ", onError)
        );
    }

    @Override
    public void updateChatRoom(long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> action) {
        chatRoomRepository.updateRoomById(roomId, onSuccess, action);
    }

    @Override
    public void updateRoomApiById(long roomId, Action<CustomerRoom> onSuccess, Action<Throwable> action) {
        chatRoomRepository.updateRoomApiById(roomId, onSuccess, action);
    }

    @Override
    public ChannelsId getChannelsId() {
        // Parses the CHANNELS_ID constant with a new Gson on each call, so each caller gets a new
        // ChannelsId.
        return new Gson().fromJson(PeldavikConstant.CHANNELS_ID, ChannelsId.class);
    }

    @Override
    public int getLimitLoadPage() {
        return limit;
    }

    @Override
    public void setScrollToFirst(boolean scrollToFirst) {
        if (isViewActive()) view.setScrollToFirst(scrollToFirst);
    }

    //=========== Filter Managed ==============
    @Override
    public void registerFilterListener(FilterListener filterListener) {
        // contains relies on the listener's equals, so registering the same instance twice adds it
        // once.
        if (!filterListeners.contains(filterListener))
            filterListeners.add(filterListener);
    }

    /**
     * Called by the filter handler, since this presenter is its listener; the change is passed on
     * to each registered listener.
     */
    @Override
    public void applyFilterByChannel(List<String> channelId, List<String> channelTypes, boolean rawCondition) {
        applyFilter(filterListener -> filterListener.applyFilterByChannel(channelId, channelTypes, rawCondition));
    }

    @Override
    public void applyFilterByBot(String botName) {
        applyFilter(filterListener -> filterListener.applyFilterByBot(botName));
    }

    @Override
    public void applyFilterByTag(List<String> tags) {
        applyFilter(filterListener -> filterListener.applyFilterByTag(tags));
    }

    @Override
    public void applyFilterByAgent(Integer[] agentId) {
        applyFilter(filterListener -> filterListener.applyFilterByAgent(agentId));
    }

    @Override
    public void clearFiltered() {
        applyFilter(FilterListener::clearFiltered);
    }

    @Override
    public void setSearchRoom(String search, boolean emptyState, boolean isFilterAdvance) {
        // Advanced filtering prepares the handler for search before listeners receive the search
        // text.
        if (isFilterAdvance) filterHandler.prepareForSearch();
        applyFilter(filterListener -> filterListener.applyFilterBySearchRoom(search, emptyState));
    }

    /**
     * Clears the handler's filter first, so the handler holds no filter when the listeners reset.
     */
    protected void resetListRooms() {
        filterHandler.clearFiltered();
        applyFilter(FilterListener::onResetRoom);
    }


    /**
     * Calls listeners in registration order. size is read on each pass, so a listener added during
     * the loop is also called.
     */
    private void applyFilter(Action<ListRoomPresenterImpl.FilterListener> action) {
        for (int i = 0; i < filterListeners.size(); i++) {
            action.call(filterListeners.get(i));
        }
    }

    @Override
    public boolean isValidView(ListRoomView view) {
        // True only while a view is attached whose getRoomType equals the given view's; a
        // different instance with the same room type also passes.
        return isViewActive() && this.view.getRoomType() == view.getRoomType();
    }

    /**
     * Callbacks the presenter invokes on the list screen; isValidView reads getRoomType.
     */
    public interface ListRoomView {

        void onShowRooms(List<PeldavikChatRoom> chatRooms);

        void onNextPage(int page);

        void onErrorMessage(Throwable throwable, String lineCode);

        void showGroupChatRoomPage(PeldavikChatRoom chatRoom);

        void showChatRoomPage(PeldavikChatRoom chatRoom);

        void onJsonFilter(JsonObject jsonFilter);

        void onCursor(String cursor);

        void onShowRoomsApi(FilterResponse filterResponse);

        void onAutoRefreshRoom();

        void getBot(boolean isBot);

        void checkHandleByBot();

        void showMessage(String message);

        void onChatRoomUpdated(PeldavikChatRoom peldavikChatRoom);

        void setScrollToFirst(boolean scrollToFirst);

        int getRoomType();
    }


    /**
     * Receives the filter changes that applyFilter passes on from this presenter, one call per
     * registered listener.
     */
    public interface FilterListener {
        void applyFilterByChannel(List<String> channelId, List<String> channelType, boolean rawCondition);

        void applyFilterByBot(String botName);

        void applyFilterByTag(List<String> tags);

        void applyFilterByAgent(Integer[] agentId);

        void applyFilterBySearchRoom(String search, boolean emptyState);

        void clearFiltered();

        void onResetRoom();

        int getType();
    }
}
