/*
 * Shows a paged list of chat rooms in one RecyclerView that switches between two adapters: a
 * normal list loaded by page number, and a filter/search list loaded by cursors with optional
 * channel, bot, tag, agent, search or JSON criteria. Subclasses supply the views, both adapters,
 * the room type and how to open a room. The presenter is attached in onResume and detached in
 * onPause, and answers through onShowRooms or onShowRoomsApi. The shared dataToFilter holds the
 * filter status, page and cursors, and isNormalList re-reads it on every decision to pick the
 * mode. Between onResume and onPause the fragment is also subscribed on EventBus for single-room
 * updates and refresh requests.
 */
package com.lordera.agent.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.RefreshingEvent;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.filterchannel.FilterResponse;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.presenter.ListRoomPresenter;
import com.lordera.agent.presenter.impl.ListRoomPresenterImpl;
import com.lordera.agent.ui.adapter.ChatFilterRoomAdapter;
import com.lordera.agent.ui.adapter.ChatListAllAdapter;
import com.lordera.agent.ui.base.BaseInterface;
import com.lordera.agent.ui.base.PresenterInjector;
import com.lordera.agent.ui.common.OnRefreshListListener;
import com.lordera.agent.ui.common.RvScrollingItemListener;
import com.lordera.agent.ui.view.DividerDecoration;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses must provide the RecyclerView, empty view and refresh layout, both adapters, the room
 * type and navigation. The host activity must implement PresenterInjector.
 */
public abstract class ChatRoomListFragment extends Fragment implements BaseInterface.FragmentInterface, ListRoomPresenterImpl.ListRoomView, ListRoomPresenterImpl.FilterListener, SwipeRefreshLayout.OnRefreshListener, RvScrollingItemListener {

    /**
     * When true, activatedList schedules a jump to the top. setScrollToFirst only lets it become
     * true for TYPE_ALL, and initView, onPause and a completed scroll clear it.
     */
    protected boolean scrollToFirst = false;
    /**
     * Set true each time a result is shown and false in onPause. onEvent compares it with
     * RefreshingEvent.isRefresh.
     */
    public boolean isViewActive = false;
    /**
     * isRefreshList is set only by onRefresh in normal mode, so the next onShowRooms notifies
     * refreshListListener. isListClick blocks further filter-item clicks until showMessage or
     * onPause clears it. isChangeList makes the next onResume empty the filter list. isLoadMore is
     * the adapters' "more data" answer and gates endless-scroll loads.
     */
    private boolean isRefreshList = false, isListClick = false, isChangeList = false, isLoadMore = true;
    /**
     * Room last opened through the presenter. On the next onResume a background task re-fetches it
     * and then sets it back to null.
     */
    private PeldavikChatRoom updateChatRoom = null;
    private LinearLayoutManager layoutManager;
    private ListRoomPresenter<ListRoomPresenterImpl.ListRoomView> presenter;
    private ChatListAllAdapter adapter;
    private ChatFilterRoomAdapter filterAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rv;
    private View emptyView;
    /**
     * Handles of background tasks started on resume; killThreadProcess cancels all three in
     * onPause.
     */
    private ScheduledFuture<?> scheduledLoadAllMessage, scheduledLoadFilterMessage, runCheckFilterList;
    /**
     * Shared query state for both modes: filter status, criteria, page number and cursors.
     */
    private ChatFilterHandler.DataToFilter dataToFilter;
    private OnRefreshListListener refreshListListener;
    /**
     * Fallback for opening a filter room. It is kept so that showMessage and onErrorMessage can
     * cancel it once the presenter answers.
     */
    private Runnable openChatRoomById;
    /**
     * Extra filter body sent with filter loads. Every filter change, refresh and initComponent
     * resets it to null.
     */
    private JsonObject jsonFilter;
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        //noinspection unchecked
        presenter = (ListRoomPresenter) ((PresenterInjector) context).obtainPresenter(ListRoomPresenter.class);
        // getRoomType is called here, before any view exists, so subclasses must be able to answer
        // it at attach time.
        dataToFilter = new ChatFilterHandler.DataToFilter(getRoomType());

        // The layout manager is created once per attach and reused by initView, the scroll helpers
        // and the visible-page calculations.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException during a layout pass is caught and dropped, so that
                // pass ends without laying out children instead of throwing.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the context stored in onAttach. initComponent creates the adapters first,
        // and findView receives the inflated view before loadView asks the subclass getters for
        // the RecyclerView, empty view and refresh layout.
        View view = LayoutInflater.from(context).inflate(getLayout(), container, false);
        initComponent(inflater, container, savedInstanceState);
        findView(view);
        loadView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so rv, refreshLayout and adapters are already set when initView
        // wires them.
        initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fling limiter is installed once the activity exists; rv was assigned in loadView.
        listener();
    }

    @Override
    public void initComponent(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Starts with no JSON filter before the adapters are built.
        onJsonFilter(null);
        initAdapter();
    }

    /**
     * Returns its argument while holding the fragment's monitor. The argument is evaluated by the
     * caller before the lock is taken.
     */
    private <T> T getAndSync(T t) {
        synchronized (this) {
            return t;
        }
    }

    private void initAdapter() {
        // Without a logged-in user both adapters stay null and the subclass is asked to set up the
        // engine. attachAdapter retries this on each resume of the normal list.
        if (!PeldavikCore.hasSetupUser()) {
            initCoreEngine();
            return;
        }

        // The subclass may return null here; every later use of adapter either checks for null or
        // runs only when isNormalList, which requires it.
        adapter = getAndSync(getAdapter(PeldavikCore.getPeldavikAccount().getUsername()));
        if (adapter != null) {
            adapter.setHasStableIds(true);
            adapter.setScrollingItemListener(this);
        }

        // filterAdapter is used without null checks throughout, so getSearchAdapter must not
        // return null.
        filterAdapter = getAndSync(getSearchAdapter());
        filterAdapter.setHasStableIds(true);
        filterAdapter.setScrollingItemListener(this);
        filterAdapter.setTypeRoom(getRoomType());

        // Click listeners are attached only after both adapters exist.
        setAdapterListener();
    }

    private void loadView() {
        refreshLayout = getAndSync(getSwipeRefreshLayout());
        rv = getAndSync(getRecyclerView());
        emptyView = getAndSync(getEmptyView());
    }

    private void initView() {
        // Registers this fragment to receive filter changes from the presenter.
        presenter.registerFilterListener(this);
        refreshLayout.setOnRefreshListener(this);

        rv.setHasFixedSize(true);
        rv.addItemDecoration(new DividerDecoration(context, DividerItemDecoration.VERTICAL, 18.0F));
        rv.setLayoutManager(layoutManager);
        rv.setNestedScrollingEnabled(false);
        // Item and view animations are turned off.
        rv.setItemAnimator(null);
        rv.setAnimation(null);
        rv.clearAnimation();

        // Picks the starting adapter from the current mode; see isNormalList.
        if (isNormalList()) {
            setNormalAdapter();
        } else {
            setFilterAdapter();
        }

        // A scroll request made before the view existed is dropped.
        scrollToFirst = false;
    }

    private void listener() {
        rv.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Caps vertical fling speed. For example, velocityY 12000 is re-flung at 8000 and
                // -9000 at -8000, and true consumes the original fling; 5000 returns false, so the
                // default fling runs.
                final int MAX_SCROLL_VELOCITY = 8000;
                if (velocityY > MAX_SCROLL_VELOCITY) {
                    rv.fling(velocityX, MAX_SCROLL_VELOCITY);
                    return true;
                } else if (velocityY < -MAX_SCROLL_VELOCITY) {
                    rv.fling(velocityX, -MAX_SCROLL_VELOCITY);
                    return true;
                }
                return false;
            }
        });
    }

    private void setAdapterListener() {
        if (adapter != null) {
            adapter.setItemClickListener((view, room) -> {
                if (room != null) {
                    // Refreshes the clicked room through the API, posts the result on EventBus for
                    // subscribers, and opens the room.
                    presenter.updateRoomApiById(room.getId(), object -> EventBus.getDefault().post(object), Throwable::printStackTrace);
                    presenter.openChatRoom(room);
                }
            });
        }

        filterAdapter.setOnItemClickListener((view, room) -> {
            // getRoomId must be numeric, or parseInt throws NumberFormatException.
            int roomId = Integer.parseInt(room.getRoomId());

            // Only positive ids open, and only one open runs at a time while isListClick is set.
            if (roomId > 0 && !isListClick) {
                isListClick = true;

                // Fallback: if the presenter has not answered within 5000 ms, a toast is shown and
                // the room is opened by id directly. showMessage inside it also clears
                // isListClick, so clicks work again.
                openChatRoomById = () -> {
                    if (context.getApplicationContext() != null) {
                        showMessage("slow connection, please check your internet connection");
                        intentActivity(roomId);
                    }
                };

                PeldavikAndroidUtil.runOnUIThread(openChatRoomById, 5000L);
                // The presenter gets the same runnable so it can use or cancel the fallback.
                presenter.openChatRooms(roomId, openChatRoomById);
            }
        });
    }

    /**
     * Opens a room that the presenter resolved; see showChatRoomPage.
     */
    public abstract void intentActivity(PeldavikChatRoom peldavikChatRoom);

    /**
     * Opens a room by id only; used by the filter click fallback.
     */
    protected abstract void intentActivity(long roomId);

    protected abstract void initCoreEngine();

    /**
     * With isRemove and isResolve, this decides in loadChatAll whether this room is dropped from
     * the normal list on resume.
     */
    public abstract PeldavikChatRoom chatRoom();

    public abstract boolean isRemove();

    public abstract boolean isResolve();

    public abstract RecyclerView getRecyclerView();

    public abstract View getEmptyView();

    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

    /**
     * Returning null leaves the fragment in filter mode for good, because isNormalList requires a
     * normal adapter.
     */
    public abstract ChatListAllAdapter getAdapter(String username);

    public abstract ChatFilterRoomAdapter getSearchAdapter();

    @Override
    public int getType() {
        // Reports the filter type held in dataToFilter to the presenter side.
        return dataToFilter.getFilterType();
    }

    @Override
    public void onShowRooms(List<PeldavikChatRoom> rooms) {
        // refreshListListener must be set whenever onRefresh can run in normal mode, or this call
        // throws.
        if (isRefreshList)
            refreshListListener.onRefreshList();

        isRefreshList = false;

        // Page results that arrive while the fragment is in filter or search mode are ignored.
        if (isNormalList()) {
            refreshLayout.setRefreshing(false);
            // Installs the endless-scroll listener after the first result following a reset; later
            // calls return early.
            rvOnScrollingListener();
            // setData returns whether more pages may follow; that value gates both the loading
            // footer and onLoadMore.
            isLoadMore = adapter.setData(rooms);
            setListLoading(isLoadMore);
            activatedList(adapter.getItemCount() > 0);
        }
    }

    @Override
    public void onShowRoomsApi(FilterResponse response) {
        if (isRefreshList)
            refreshListListener.onRefreshList();

        isRefreshList = false;
        // Filter results are always applied to filterAdapter, whatever mode the fragment is in.
        refreshLayout.setRefreshing(false);
        rvOnScrollingListener();
        isLoadMore = filterAdapter.setData(response.getData().getCustomerRooms());
        setListLoading(isLoadMore);
        activatedList(filterAdapter.getItemCount() > 0);
    }

    private void setListLoading(boolean isLoadMore) {
        if (!isLoadMore)
            return;

        // The loading footer appears only when the list holds at least limit − 10 items. With a
        // page limit of 20, 10 or more rooms show the footer and 8 do not.
        if (isNormalList() && adapter.getItemCount() >= (presenter.getLimitLoadPage() - 10)) {
            adapter.setLoading();
        } else if (filterAdapter.getItemCount() >= (presenter.getLimitLoadPage() - 10)) {
            filterAdapter.setLoading();
        }
    }

    private void activatedList(boolean isActive) {
        // Runs the pending scroll-to-top, toggles the empty view and marks the fragment active,
        // which onEvent relies on.
        scrollingItem(scrollToFirst);
        emptyView.setVisibility(isActive ? View.GONE : View.VISIBLE);
        isViewActive = true;
    }

    @Override
    public void onNextPage(int page) {
        // Presenter callbacks advance paging state here, so later loads and getVisiblePage use the
        // new page or cursor.
        dataToFilter.setPage(page);
    }

    @Override
    public void onCursor(String cursor) {
        dataToFilter.addCursorAfter(cursor);
    }

    @Override
    public void onJsonFilter(JsonObject object) {
        jsonFilter = object;
    }

    @Override
    public void scrollingItem(boolean scroll) {
        if (!scroll)
            return;

        // After 200 ms, jumps to the top only when the first fully visible item is at position 0
        // or 1 and the list is idle. If the user has scrolled to position 5, nothing happens and
        // scrollToFirst stays set.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    rv.scrollToPosition(0);
                    scrollToFirst = false;
                }
            }
        }, 200L);
    }

    @Override
    public void showChatRoomPage(PeldavikChatRoom peldavikChatRoom) {
        // Remembered so the next onResume re-fetches this room and refreshes its row.
        updateChatRoom = peldavikChatRoom;
        intentActivity(updateChatRoom);
    }

    @Override
    public void showGroupChatRoomPage(PeldavikChatRoom peldavikChatRoom) {
        updateChatRoom = peldavikChatRoom;
        intentActivity(updateChatRoom);
    }

    @Override
    public void onErrorMessage(Throwable e, String link) {
        // Any error cancels the pending fallback open.
        if (openChatRoomById != null)
            PeldavikAndroidUtil.cancelRunOnUIThread(openChatRoomById);

        if (e != null) {
            // Removes the loading footer from whichever adapter the current mode uses.
            if (!isNormalList()) {
                filterAdapter.removeLoading();
                filterAdapter.notifyDataSetChanged();
            } else if (adapter != null) {
                adapter.removeLoading();
                adapter.notifyDataSetChanged();
            }

            //Unauthorized session
            if (UnauthorizedUtils.validate(e))
                UnauthorizedUtils.postEvent(e, link);
        }
        // Runs even when e is null, so the spinner always stops.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void showMessage(String message) {
        // The presenter answered, so the fallback is cancelled and list clicks are re-enabled.
        if (openChatRoomById != null) {
            PeldavikAndroidUtil.cancelRunOnUIThread(openChatRoomById);
            isListClick = false;
        }
        showErrorMessage(message);
    }

    private void showErrorMessage(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void applyFilterByChannel(List<String> channelId, List<String> channel, boolean isEnable) {
        // Turning the channel filter off sends channel id "all", no channel list and normal status
        // instead of an empty filter.
        if (!isEnable) {
            channelId = new ArrayList<>();
            channelId.add("all");
            channel = null;
        }
        activatedFilter(
                channelId,                                       //channelId
                channel,                                         //channel
                null,                        //isBot
                null,                                            //tag
                null,                                            //agent_ids
                null,                                            //search
                isEnable ? ChatFilterHandler.DataToFilter.STATUS_FILTER : ChatFilterHandler.DataToFilter.STATUS_NORMAL                                 //filter status
        );
    }

    @Override
    public void applyFilterByBot(String mode) {
        // Only NOT_ACTIVE turns the bot filter off; getBotEnableOrDisable then sends "true" only
        // for ENABLE. For example, ENABLE gives "true", while any other active mode, or
        // NOT_ACTIVE, gives "false".
        boolean isEnable = !mode.equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString());
        activatedFilter(
                null,                                            //channelId
                null,                                            //channel
                getBotEnableOrDisable(isEnable, mode),           //isBot
                null,                                            //tag
                null,                                            //agent_ids
                null,                                            //search
                isEnable ? ChatFilterHandler.DataToFilter.STATUS_FILTER : ChatFilterHandler.DataToFilter.STATUS_NORMAL                                 //filter status
        );
    }

    private String getBotEnableOrDisable(boolean isEnable, String mode) {
        return isEnable && mode.equals(ChatFilterHandler.BOT_MODE.ENABLE.toString()) ? "true" : "false";
    }

    @Override
    public void applyFilterByTag(List<String> tags) {
        // A null tag list returns to normal status, but an empty list still counts as a filter.
        activatedFilter(
                null,                                            //channelId
                null,                                            //channel
                null,                         //isBot
                tags,                                            //tag
                null,                                            //agent_ids
                null,                                            //search
                tags != null ? ChatFilterHandler.DataToFilter.STATUS_FILTER : ChatFilterHandler.DataToFilter.STATUS_NORMAL                             //filter status
        );
    }

    @Override
    public void applyFilterByAgent(Integer[] agents) {
        // The same rule applies to agents: null means normal, any array means filter.
        activatedFilter(
                null,                                            //channelId
                null,                                            //channel
                null,                          //isBot
                null,                                            //tag
                agents,                                          //agent_ids
                null,                                            //search
                agents != null ? ChatFilterHandler.DataToFilter.STATUS_FILTER : ChatFilterHandler.DataToFilter.STATUS_NORMAL                           //filter status
        );
    }

    @Override
    public void applyFilterBySearchRoom(String s, boolean isSearch) {
        // Search is handled only for TYPE_ALL; other room types ignore it.
        if (getRoomType() == ChatFilterHandler.TYPE_ALL) {
            activatedFilter(
                    null,                                            //channelId
                    null,                                            //channel
                    null,                          //isBot
                    null,                                            //tag
                    null,                                            //agent_ids
                    s,                                               //search
                    isSearch ? ChatFilterHandler.DataToFilter.STATUS_SEARCH : ChatFilterHandler.DataToFilter.STATUS_NORMAL                                 //filter status
            );

            refreshLayout.setRefreshing(true);
            if (isSearch) {
                // Starting a search detaches any running filter request, switches to the filter
                // adapter and loads search results. Clearing the search goes back to paged loading
                // only when a normal adapter exists.
                presenter.onDetachRoomsApiFilter();
                setFilterAdapter();
                presenter.loadSearchChatRoomsApiFilter(dataToFilter);
            } else if (adapter != null) {
                setNormalAdapter();
                presenter.loadChatRooms(dataToFilter.getPage());
            }
        }
    }

    @Override
    public void clearFiltered() {
        // Only empties the lists and resets state; the next load comes from a refresh, a resume or
        // the caller.
        activatedFilter(null, null, null, null, null, null, ChatFilterHandler.DataToFilter.STATUS_NORMAL);
    }

    /**
     * Every apply method and clearFiltered go through here, passing null for the criteria they do
     * not set. The JSON filter is cleared and the lists are emptied.
     */
    private void activatedFilter(List<String> channelId, List<String> channel, String isBot, List<String> tag, Integer[] agentIds, String search, int filter_status) {
        dataToFilter.set(channelId, channel, isBot, tag, agentIds, search);
        dataToFilter.setFilterStatus(filter_status);
        onJsonFilter(null);
        setViewToEmpty();
    }

    private void setViewToEmpty() {
        // isLoadMore is re-armed so endless scroll works after the reset. Both lists are cleared
        // and the empty view stays visible until results arrive.
        isLoadMore = true;
        dataToFilter.reset();
        if (adapter != null) {
            adapter.clearList();
        }
        filterAdapter.clearList();
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setScrollToFirst(boolean scrollToFirst) {
        // Only TYPE_ALL lists honour scroll-to-first; any other type forces false.
        this.scrollToFirst = getRoomType() == ChatFilterHandler.TYPE_ALL && scrollToFirst;
    }

    @Override
    public void onResetRoom() {
        refreshLayout.setRefreshing(true);
        // Removes the scroll listener so the next result reinstalls it from a clean state.
        rvResetScrollingListener();
        setScrollToFirst(true);

        // Stops if the presenter is no longer bound to this fragment, but the spinner already set
        // stays on.
        if (!presenter.isValidView(this))
            return;

        if (isNormalList()) {
            setNormalAdapter();
            // Normal mode reloads from page 1, and filter mode reloads from an empty cursor with
            // the current JSON filter.
            presenter.loadChatRooms(1);
        } else {
            setFilterAdapter();
            presenter.loadChatRoomsApiFilter("", dataToFilter, jsonFilter);
        }
    }

    @Override
    public void onAutoRefreshRoom() {
        // Three modes refresh differently: normal pages, a repeated search query, or a filter
        // refresh with the JSON filter.
        if (isNormalList()) {
            presenter.autoRefreshChatRooms();
        } else if (isSearchList()) {
            presenter.loadSearchChatRoomsApiFilter(dataToFilter);
        } else {
            presenter.autoRefreshChatRoomsApiFilter(jsonFilter);
        }
    }

    private boolean isNormalList() {
        // Normal mode requires all four: room type TYPE_ALL, a normal adapter, the
        // isLoginNot(SessionManager.SPV) check and normal status. For example, TYPE_ALL with
        // status STATUS_FILTER uses the filter list.
        return getRoomType() == ChatFilterHandler.TYPE_ALL && adapter != null && SessionManager.isLoginNot(SessionManager.SPV) && dataToFilter.validateStatus(ChatFilterHandler.DataToFilter.STATUS_NORMAL);
    }

    private boolean isSearchList() {
        // Search mode does not require the normal adapter, only TYPE_ALL and search status.
        return getRoomType() == ChatFilterHandler.TYPE_ALL && dataToFilter.validateStatus(ChatFilterHandler.DataToFilter.STATUS_SEARCH);
    }

    @Override
    @Subscribe
    public void onChatRoomUpdated(PeldavikChatRoom object) {
        if (isNormalList()) {
            presenter.updateChatRoom(
                    object.getId(),
                    peldavikChatRoom -> {
                        // Keeps the event's unread count when it is positive, and otherwise the
                        // count the adapter already holds. For example, an event with 0 and a
                        // stored count of 3 gives 3.
                        peldavikChatRoom.setUnreadCount(object.getUnreadCount() > 0 ? object.getUnreadCount() : adapter.getChatroomUnread(peldavikChatRoom));
                        adapter.setData(peldavikChatRoom);
                        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    }, throwable -> onErrorMessage(throwable, ChatMultichannel.getLineCode(ChatRoomListFragment.class))
            );
        } else if (object.getOptions() != null) {
            // In filter mode, only rooms whose options are non-null are re-fetched. The second
            // setData argument tells the adapter whether a filter is active.
            presenter.updateRoomApiById(
                    object.getId(),
                    customerRoom -> {
                        filterAdapter.setData(customerRoom, dataToFilter.validateStatus(ChatFilterHandler.DataToFilter.STATUS_FILTER));
                        emptyView.setVisibility(filterAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    }, throwable -> onErrorMessage(throwable, ChatMultichannel.getLineCode(ChatRoomListFragment.class))
            );
        }
    }

    private void register() {
        // The isRegistered guards keep repeated resume and pause calls from registering or
        // unregistering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void unRegister() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is attached before any load in this method uses it.
        presenter.onAttachView(this);
        register();
        // The scroll listener is removed on every resume and reinstalled by the first result.
        rvResetScrollingListener();

        if (isNormalList()) {
            // The spinner shows only when the current list is empty, so returning to a filled list
            // does not flash it.
            refreshLayout.setRefreshing(adapter != null && adapter.getItemCount() == 0);
            loadChatAll();
        } else {
            refreshLayout.setRefreshing(filterAdapter != null && filterAdapter.getItemCount() == 0);
            // A list change announced while paused empties the filter list before reloading.
            if (isChangeList && filterAdapter != null)
                filterAdapter.clearList();
            loadDataFilter();
            isChangeList = false;
        }

        isRefreshList = false;
    }

    private void loadChatAll() {
        attachAdapter();
        // The condition groups as (isResolve and supervisor session) or isRemove, and always needs
        // a non-null chatRoom. For example, isRemove with a room removes it in any session.
        if ((isResolve() && SessionManager.isSpv() || isRemove()) && chatRoom() != null)
            adapter.removeData(chatRoom());

        // The remembered room is re-fetched in the background, and its row is replaced when the
        // callback arrives.
        scheduledLoadAllMessage = PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            if (updateChatRoom != null) {
                presenter.updateChatRoom(
                        updateChatRoom.getId(),
                        chatRoom1 -> {
                            adapter.setData(chatRoom1);
                            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        }, throwable -> onErrorMessage(throwable, ChatMultichannel.getLineCode(ChatRoomListFragment.class))
                );
                updateChatRoom = null;
            }
        });

        setNormalAdapter();
        // Reloads the page the user was looking at rather than page 1.
        presenter.loadChatRooms(getVisiblePage());
    }

    private int getVisiblePage() {
        int visiblePage = 1;
        if (adapter.getItemCount() > 0) {
            // An empty list loads page 1. Otherwise, if the last visible item is at the load-more
            // point, the current page is used, else the previous one; with page 3 that gives 3 or
            // 2.
            visiblePage = adapter.isReadyToLoadMore(layoutManager.findLastVisibleItemPosition()) ? dataToFilter.getPage() : dataToFilter.getPage() - 1;
        }
        return visiblePage;
    }

    private void attachAdapter() {
        // Retries adapter creation for the case where no user was set at attach time.
        if (adapter == null)
            initAdapter();

        if (adapter != null)
            adapter.onAttach();
    }

    private void loadDataFilter() {
        // The cursor is read before the background task is posted, because it depends on the
        // layout manager.
        final String filterVisiblePage = getFilterVisiblePage();
        scheduledLoadFilterMessage = PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            if (updateChatRoom != null) {
                presenter.updateRoomApiById(
                        updateChatRoom.getId(),
                        customerRoom -> filterAdapter.setData(customerRoom, dataToFilter.validateStatus(ChatFilterHandler.DataToFilter.STATUS_FILTER)),
                        throwable -> onErrorMessage(throwable, ChatMultichannel.getLineCode(ChatRoomListFragment.class))
                );
                updateChatRoom = null;
            }

            // Search results are not reloaded here; the search is re-run by onAutoRefreshRoom or
            // onRefresh.
            if (!isSearchList())
                presenter.loadChatRoomsApiFilter(filterVisiblePage, dataToFilter, jsonFilter);

            // Served and unserved lists get an extra check of their current items 500 ms later,
            // run on the UI thread.
            if (getRoomType() == ChatFilterHandler.TYPE_SERVED || getRoomType() == ChatFilterHandler.TYPE_UNSERVED) {
                runCheckFilterList = PeldavikAndroidUtil.runOnBackgroundThread(() -> PeldavikAndroidUtil.runOnUIThread(this::checkFilterList), 500L);
            }
        });

        // Switches to the filter adapter at once, without waiting for the background task.
        setFilterAdapter();
    }

    private void setNormalAdapter() {
        // The adapter is set only when none is set or the other kind is attached, so a repeated
        // call leaves the current one untouched.
        if (rv.getAdapter() == null || rv.getAdapter() instanceof ChatFilterRoomAdapter) {
            rv.setAdapter(adapter);
        }
    }

    private void setFilterAdapter() {
        if (rv.getAdapter() == null || rv.getAdapter() instanceof ChatListAllAdapter) {
            rv.setAdapter(filterAdapter);
        }
    }

    private String getFilterVisiblePage() {
        String visiblePage = "";
        if (filterAdapter.getItemCount() > 0) {
            // An empty list starts from an empty cursor. Otherwise the last cursor is used when
            // the last visible item is at the load-more point, else the cursor before it.
            visiblePage = filterAdapter.isReadyToLoadMore(layoutManager.findLastVisibleItemPosition()) ? dataToFilter.getLastCursor() : dataToFilter.getCursorBefore();
        }
        return visiblePage;
    }

    private void checkFilterList() {
        // Sends the current rows and the room type to the presenter, and replaces the list with
        // the rows it returns.
        presenter.checkListFilter(
                filterAdapter.getAllData(),
                getRoomType(), data -> {
                    filterAdapter.setData(data);
                    emptyView.setVisibility(filterAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                });
    }

    @Override
    public void getBot(boolean isBot) {
        // Updates the bot flag only on an adapter whose value differs, but the global BOT_STATUS
        // is always written.
        if (isNormalList() && adapter.getBot() != isBot) {
            adapter.checkBot(isBot);
        } else if (filterAdapter.getBot() != isBot) {
            filterAdapter.checkBot(isBot);
        }

        PeldavikConstant.BOT_STATUS = isBot;
    }

    @Override
    public void checkHandleByBot() {
        presenter.getBot();
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh drops the JSON filter and resets paging. The other criteria stay in
        // place.
        onJsonFilter(null);
        dataToFilter.reset();
        rvResetScrollingListener();

        if (isNormalList()) {
            // Only this path sets isRefreshList, so the next onShowRooms calls
            // refreshListListener.
            isRefreshList = true;
            adapter.clearList();
            setNormalAdapter();
            presenter.loadChatRooms(dataToFilter.getPage());
        } else {
            filterAdapter.clearList();
            setFilterAdapter();
            // Search mode repeats the query; filter mode reloads from the last cursor after the
            // reset.
            if (isSearchList())
                presenter.loadSearchChatRoomsApiFilter(dataToFilter);
            else
                presenter.loadChatRoomsApiFilter(dataToFilter.getLastCursor(), dataToFilter, jsonFilter);
        }
        // The empty view shows until the reload answers.
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void setRefreshListListener(OnRefreshListListener listener) {
        refreshListListener = listener;
    }

    private void rvOnScrollingListener() {
        // The view tag marks whether the listener is installed, so it is added once per reset.
        // rvResetScrollingListener must have set the tag first, which onResume does.
        if (this.rv.getTag().toString().equals("ready_for_scroll")) {
            return;
        }

        rv.clearOnScrollListeners();
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Does nothing once the adapter reports no more data. The load runs 1000 ms later,
                // and the mode is re-checked at that time.
                if (!isLoadMore)
                    return;

                PeldavikAndroidUtil.runOnUIThread(() -> {
                    if (isNormalList()) {
                        presenter.loadChatRooms(dataToFilter.getPage());
                    } else {
                        presenter.loadMoreChatRoomsApiFilter(dataToFilter.getLastCursor(), jsonFilter);
                    }
                }, 1000L);
            }
        });

        rv.setTag("ready_for_scroll");
    }

    private void rvResetScrollingListener() {
        rv.clearOnScrollListeners();
        rv.setTag("not_ready_for_scroll");
    }

    @Override
    public void onPause() {
        // Undoes onResume: unsubscribes, stops the spinner and clears the scroll and click flags
        // before detaching the adapter and presenter.
        super.onPause();
        unRegister();
        refreshLayout.setRefreshing(false);
        scrollToFirst = false;
        isListClick = false;
        if (adapter != null)
            adapter.onDetach();
        presenter.onDetachView();
        // Cancels the pending background tasks, interrupting any that are running.
        killThreadProcess();
        isViewActive = false;
    }

    private void killThreadProcess() {
        if (scheduledLoadAllMessage != null)
            scheduledLoadAllMessage.cancel(true);

        if (scheduledLoadFilterMessage != null)
            scheduledLoadFilterMessage.cancel(true);

        if (runCheckFilterList != null)
            runCheckFilterList.cancel(true);
    }

    @Override
    public void onDestroyView() {
        // Only the layout manager is released here; the adapter is released in onDestroy.
        rv.setLayoutManager(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        rv.setAdapter(null);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(RefreshingEvent refreshingEvent) {
        // A list change in filter mode clears the rows and paging at once and sets isChangeList,
        // so the next onResume clears again.
        if (refreshingEvent.isChange() && !isNormalList()) {
            filterAdapter.clearList();
            isChangeList = refreshingEvent.isChange();
            dataToFilter.reset();
        }

        // Refreshes when the event's refresh flag equals isViewActive, and never in search mode.
        // For example, isRefresh true on an active fragment refreshes, and isRefresh false
        // refreshes only while isViewActive is false.
        if (refreshingEvent.isRefresh() == isViewActive && !isSearchList()) {
            onAutoRefreshRoom();
        }
    }

    @Subscribe
    public void showCustomerRoom(CustomerRoom customerRoom) {
        // Pushed customer rooms are applied only in plain filter mode, never in normal or search
        // mode.
        if (!isSearchList() && !isNormalList()) {
            filterAdapter.setData(customerRoom, dataToFilter.validateStatus(ChatFilterHandler.DataToFilter.STATUS_FILTER));
        }
    }
}
