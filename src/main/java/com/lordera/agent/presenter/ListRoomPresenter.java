/*
 * Contract for the room-list presenter, generic over the view type V through BasePresenter. It
 * loads paged and API-filtered room lists, refreshes them automatically, opens rooms, updates
 * single rooms through Action callbacks and passes filter changes on to registered listeners.
 */
package com.lordera.agent.presenter;

import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.channelsid.ChannelsId;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.presenter.impl.ListRoomPresenterImpl;
import com.lordera.agent.ui.base.BasePresenter;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.List;

public interface ListRoomPresenter<V> extends BasePresenter<V> {

    void checkListFilter(List<CustomerRoom> rooms, int roomType, Action<List<CustomerRoom>> action);

    void loadChatRooms(int page);

    void loadChatRoomsApiFilter(String cursorAfter, ChatFilterHandler.DataToFilter dataToFilter, JsonObject jsonFilter);

    void loadMoreChatRoomsApiFilter(String cursorAfter, JsonObject jsonFilter);

    void loadSearchChatRoomsApiFilter(ChatFilterHandler.DataToFilter dataToFilter);

    void autoRefreshChatRooms();

    void autoRefreshChatRoomsApiFilter(JsonObject jsonFilterToAutoRefresh);

    void openChatRooms(long roomId, Runnable onLoadRoomById);

    void openChatRoom(PeldavikChatRoom chatRoom);

    void updateChatRoom(long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> action);

    void updateRoomApiById(long roomId, Action<CustomerRoom> onSuccess, Action<Throwable> action);

    ChannelsId getChannelsId();

    void onDetachRoomsApiFilter();

    void getBot();

    /**
     * Exposes the page size the presenter loads with, so callers can size their own paging.
     */
    int getLimitLoadPage();

    /**
     * The listener type is the FilterListener nested in ListRoomPresenterImpl, so this interface
     * depends on that implementation class.
     */
    void registerFilterListener(ListRoomPresenterImpl.FilterListener filterListener);

    void setScrollToFirst(boolean scrollToFirst);

    void setSearchRoom(String search, boolean emptyState, boolean isFilterAdvance);

    boolean isValidView(V view);
}
