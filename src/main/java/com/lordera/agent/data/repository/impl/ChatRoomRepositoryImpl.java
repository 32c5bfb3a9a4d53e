/*
 * Loads chat rooms from the chat SDK and from a multichannel REST API, merges customer-room
 * details into the SDK rooms, formats display times, and passes the results to callbacks supplied
 * by the caller. Most public methods build an RxJava pipeline that does its work on the io
 * scheduler and delivers onSuccess or onError on the Android main thread, and many store the
 * resulting Subscription in a field so onDetach can cancel it. Room lists go through getRoomById:
 * for wa and wabox rooms it fetches the customer room and adds its reply-window state, and then
 * setMultichannelDataTime stamps a formatted time. For a non-admin login, setChannelsId serializes
 * the allowed channel ids to JSON in a static constant and in shared preferences, and
 * verifyChannelId reads them back to decide which rooms may be shown.
 */
package com.lordera.agent.data.repository.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.QismoRestApi;
import com.lordera.agent.data.model.blokingwa.BlockingWa;
import com.lordera.agent.data.model.bot.BotResponse;
import com.lordera.agent.data.model.channel.Channels;
import com.lordera.agent.data.model.channel.CustomChannelsItem;
import com.lordera.agent.data.model.channel.Data;
import com.lordera.agent.data.model.channel.FbChannelsItem;
import com.lordera.agent.data.model.channel.IgChannelsItem;
import com.lordera.agent.data.model.channel.LineChannelsItem;
import com.lordera.agent.data.model.channel.PeldavikChannelsItem;
import com.lordera.agent.data.model.channel.TelegramChannelsItem;
import com.lordera.agent.data.model.channel.WaChannelsItem;
import com.lordera.agent.data.model.channelsid.ChannelsId;
import com.lordera.agent.data.model.channelsid.Item;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.customerroom.DataCustomerRoom;
import com.lordera.agent.data.model.filterchannel.FilterResponse;
import com.lordera.agent.data.model.handledbot.HandledByBotResponse;
import com.lordera.agent.data.model.predefinedMessage.PredefinedIndexResponse;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.local.PeldavikDataStore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Each kind of request has one Subscription field, and starting the same request again overwrites
 * that field, so onDetach cancels only the most recent call of each kind.
 */
public class ChatRoomRepositoryImpl implements ChatRoomRepository {

    /**
     * Each of these fields is null until its method is first called, which is why onDetach checks
     * every one for null before unsubscribing.
     */
    private Subscription subscrAllChatRooms;
    private Subscription subscrChatRoom;
    private Subscription subscrActiveDeactiveBot;
    private Subscription subscrChatRoomApiFilter;
    private Subscription subscrBot;
    private Subscription subscrMarkResolveAdmin;
    private Subscription subscrMarkResolveAgent;
    private Subscription subscriptionValidateChatRoom;
    private Subscription subscrGetItemTags;
    private Subscription subscrCreateItemTags;
    private Subscription subscrGetOptionTags;
    private Subscription subscrDeleteItemTags;
    private Subscription subscrAddItemTags;
    private Subscription subscribeBlockingWa;
    private Subscription subscribePredefinedMessage;
    private Subscription subscriptionGetTemplate;

    @Override
    public void getChatRoom(String tokenSdk, long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> onError) {
        // The local lookup runs on a background thread. A cached room is handed to onSuccess on
        // the UI thread right away, and no network request is made.
        PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            PeldavikChatRoom peldavikChatRoom = PeldavikCore.getDataStore().getChatRoom(roomId);
            if (peldavikChatRoom != null) {
                PeldavikAndroidUtil.runOnUIThread(() -> onSuccess.call(peldavikChatRoom));
                return;
            }
            // This path runs only when the room is not cached. The room info is fetched, enriched
            // by getRoomById, saved with addOrUpdate, and then delivered on the main thread.
            subscrChatRoom = PeldavikApi.getInstance()
                    .getChatRoomInfo(roomId)
                    .flatMap(chatRoom -> getRoomById(chatRoom, onError))
                    .doOnNext(chatRoom -> {
                        PeldavikComment lastComment = chatRoom.getLastComment();
                        if (lastComment != null) {
                            chatRoom.setLastComment(lastComment);
                        }
                    })
                    .doOnNext(chatRoom -> PeldavikCore.getDataStore().addOrUpdate(chatRoom))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onSuccess::call, onError::call);
        });
    }

    @Override
    public void getChatRooms(int page, int limit, Action<Boolean> loadMoreAble, Action<List<PeldavikChatRoom>> onSuccess, Action<Throwable> onError) {
        // Saved rooms are read from this store so their unread counts can be kept, and every
        // fetched room is written back to it.
        PeldavikDataStore localDataStore = PeldavikCore.getDataStore();
        // The AtomicReference only lets the lambda hold the cached room it looks up, and it is
        // overwritten for each room that passes through.
        AtomicReference<PeldavikChatRoom> roomAtomicReference = new AtomicReference<>();
        // One page is fetched and split into single rooms, and each room is enriched, stored and
        // filtered before the page is collected back into one list. Because flatMap merges the
        // streams of each room, a wa room that waits on its customer-room request can end up later
        // in the list than its position in the page. loadMoreAble(true) is called on every
        // completion, whatever the page size, and it sits before observeOn, so it does not run on
        // the main thread. After an error it is not called.
        subscrAllChatRooms = PeldavikApi.getInstance()
                .getAllChatRooms(true, false, false, page, limit)
                .flatMap(Observable::from)
                .flatMap(peldavikChatRoom -> getRoomById(peldavikChatRoom, onError))
                .doOnNext(peldavikChatRoom -> {
                    // When someone else wrote the last comment, a positive unread count in the
                    // local copy replaces the server value. For example, a local count of 3
                    // overrides a server count of 0. A room whose last comment is the user's own
                    // keeps the server count.
                    if (peldavikChatRoom.getLastComment() != null && !peldavikChatRoom.getLastComment().isMyComment()) {
                        roomAtomicReference.set(localDataStore.getChatRoom(peldavikChatRoom.getId()));
                        if (roomAtomicReference.get() != null && roomAtomicReference.get().getUnreadCount() > 0) {
                            peldavikChatRoom.setUnreadCount(roomAtomicReference.get().getUnreadCount());
                        }
                    }
                    // Each room is stored before the filter runs, so rooms that
                    // validFilterChatRoom hides are still saved locally.
                    localDataStore.addOrUpdate(peldavikChatRoom);
                }).filter(this::validFilterChatRoom)
                .toList()
                .doOnCompleted(() -> loadMoreAble.call(true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * A room is listed when it is a group or has a last comment. For an agent, when the room has
     * options, rooms whose room-type option equals notifications (ignoring case) and rooms flagged
     * is_resolved are also dropped. Missing keys read as an empty string and false, so they do not
     * exclude a room.
     */
    private boolean validFilterChatRoom(PeldavikChatRoom peldavikChatRoom) {
        if (SessionManager.isAgent() && peldavikChatRoom.getOptions() != null) {
            return (peldavikChatRoom.isGroup() || peldavikChatRoom.getLastComment() != null) &&
                    !peldavikChatRoom.getOptions().optString("qismo_room_type")
                            .equalsIgnoreCase("notifications") && !peldavikChatRoom.getOptions().optBoolean("is_resolved");
        } else
            return peldavikChatRoom.isGroup() || peldavikChatRoom.getLastComment() != null;
    }

    @Override
    public Observable<PeldavikChatRoom> getRoomById(PeldavikChatRoom peldavikChatRoom, Action<Throwable> onError) {
        // A room without options is treated as having an empty channel and takes the plain path.
        String socialChannel = peldavikChatRoom.getOptions() != null ? peldavikChatRoom.getOptions().optString("channel") : "";
        // Only wa and wabox rooms need the customer room, because its last customer timestamp
        // drives the window state. Other channels only get the formatted time.
        if (socialChannel.equals("wa") || socialChannel.equals("wabox")) {
            // A failed customer-room fetch is reported to onError on the UI thread at this point,
            // and the error also continues down the returned stream to its subscriber.
            return getCustomerRoomById(peldavikChatRoom.getId())
                    .doOnError(throwable -> PeldavikAndroidUtil.runOnUIThread(() -> onError.call(throwable)))
                    .flatMap(dataCustomerRoom -> Observable.fromCallable(() -> setMultichannelDataTime(injectDataCustomer(
                            dataCustomerRoom.getData().getCustomerRoom(), peldavikChatRoom
                    ))));
        }
        // fromCallable delays the formatting until subscription, and it turns a JSONException from
        // the options into an onError on the stream.
        return Observable.fromCallable(() -> setMultichannelDataTime(peldavikChatRoom));
    }

    @Override
    public PeldavikChatRoom setMultichannelDataTime(PeldavikChatRoom peldavikChatRoom) throws JSONException {
        // The options map is created when absent so the formatted time can be stored under
        // time_stamp_set. A room without a last comment gets no formatted time.
        if (peldavikChatRoom.getOptions() == null)
            peldavikChatRoom.setOptions(new JSONObject());
        if (peldavikChatRoom.getLastComment() == null)
            return peldavikChatRoom;
        // The last comment's Date is turned into today, yesterday or full-date text by
        // getMultichannelTimeSet.
        String dateLastComment = getMultichannelTimeSet(peldavikChatRoom.getLastComment().getTime());
        peldavikChatRoom.getOptions().put("time_stamp_set", dateLastComment);
        return peldavikChatRoom;
    }

    /**
     * This overload works on a CustomerRoom from the REST API, not on an SDK room. It prefers the
     * last-comment timestamp and falls back to the last-customer timestamp, then stores both the
     * epoch milliseconds and the display text.
     */
    private void setMultichannelDataTime(CustomerRoom customerRoom) {
        Date dateLastCustomer;
        if (customerRoom.getLastCommentTimestamp() != null)
            dateLastCustomer = MulticahnnelDateUtils.getDateTimeMultichannel(customerRoom.getLastCommentTimestamp());
        else
            dateLastCustomer = MulticahnnelDateUtils.getDateTimeMultichannel(customerRoom.getLastCustomerTimestamp());
        customerRoom.setTimeStamp(dateLastCustomer.getTime());
        customerRoom.setTime(getMultichannelTimeSet(dateLastCustomer));
        // Only rooms with source wa get a window code. It always comes from the last customer
        // timestamp, even when the display time above came from the last comment.
        if (customerRoom.getSource().equals("wa")) {
            // Here a room counts as a group when the customer room's own type is "group", and such
            // a room gets code 3 whatever its time.
            boolean isGroup = customerRoom.getRoomType().equals("group");
            String timeStamp = customerRoom.getLastCustomerTimestamp();
            customerRoom.setWaRoomTime(getWaTime(isGroup, timeStamp));
        }
    }

    /**
     * Picks one of three formats by the age of the date: today, yesterday, or any earlier day. The
     * exact text comes from MulticahnnelDateUtils.
     */
    private String getMultichannelTimeSet(Date dateLastComment) {
        if (MulticahnnelDateUtils.isToday(dateLastComment)) {
            return MulticahnnelDateUtils.getTodayTimeLine(dateLastComment);
        } else if (MulticahnnelDateUtils.isYesterday(dateLastComment)) {
            return MulticahnnelDateUtils.getYesterdayTimeLine(dateLastComment);
        } else {
            return MulticahnnelDateUtils.getDateTimeLine(dateLastComment);
        }
    }

    @Override
    public PeldavikChatRoom injectDataCustomer(CustomerRoom customerRoom, PeldavikChatRoom peldavikChatRoom) throws JSONException {
        // A null customer room leaves the SDK room unchanged, and the room is returned without an
        // options map being added.
        if (customerRoom != null) {
            if (peldavikChatRoom.getOptions() == null)
                peldavikChatRoom.setOptions(new JSONObject());
            // Unlike the CustomerRoom overload, a group is detected here from the SDK room's
            // room_type option being wa_group.
            boolean isGroup = peldavikChatRoom.getOptions().optString("room_type").equals("wa_group");
            // The window code and the raw timestamp string are both written into the options,
            // replacing any earlier values stored under these keys.
            peldavikChatRoom.getOptions().put("wa_room_time", getWaTime(isGroup, customerRoom.getLastCustomerTimestamp()));
            peldavikChatRoom.getOptions().put("last_customer_timestamp", customerRoom.getLastCustomerTimestamp());
        }
        return peldavikChatRoom;
    }

    // 3 = group (no limit), 2 = expired, 1 = expiring, 0 = time remaining
    private int getWaTime(boolean isGroup, String lastCustomerTimestamp) {
        if (isGroup) {
            return 3;
        } else {
            // Expiry is checked before expiring, so a timestamp that meets both tests yields 2
            // rather than 1.
            long timeStamp = MulticahnnelDateUtils.getDateTimeMultichannel(lastCustomerTimestamp).getTime();
            if (MulticahnnelDateUtils.waIsExpired(timeStamp)) {
                return 2;
            } else if (MulticahnnelDateUtils.waIsExpiring(timeStamp)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void updateRoomById(long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> onError) {
        // Does the same fetch and enrichment as a cache miss in getChatRoom, but skips the local
        // cache and store. The subscription is not kept in a field, so onDetach does not cancel
        // it.
        PeldavikApi.INSTANCE.getChatRoomInfo(roomId)
                .flatMap(peldavikChatRoom -> getRoomById(peldavikChatRoom, onError))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public Observable<DataCustomerRoom> getCustomerRoomById(long roomId) {
        // Returns the REST stream with no schedulers applied, so each caller chooses its own
        // threads.
        return QismoRestApi.getInstance().getRoomById(roomId);
    }

    @Override
    public void updateRoomApiById(long roomId, Action<CustomerRoom> onSuccess, Action<Throwable> onError) {
        // The customer room's times are formatted on the io thread, and only the inner
        // CustomerRoom is passed to onSuccess on the main thread.
        getCustomerRoomById(roomId)
                .map(dataCustomerRoom -> {
                    setMultichannelDataTime(dataCustomerRoom.getData().getCustomerRoom());
                    return dataCustomerRoom;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataCustomerRoom -> onSuccess.call(dataCustomerRoom.getData().getCustomerRoom()), onError::call);
    }

    @Override
    public Observable<Channels> getChannel() {
        // After the first failure the request is resubscribed up to three more times, so there are
        // at most four attempts. A final error becomes a null emission, so subscribers must accept
        // a null Channels value.
        return QismoRestApi.getInstance().getChannelFilter().retry(3).subscribeOn(Schedulers.io()).onErrorReturn(throwable -> null);
    }

    @Override
    public void getChatRoomsApiFilter(Observable<JsonObject> filterData, Action<String> onCursorAfter, Action<FilterResponse> onSuccess, Action<Throwable> onError) {
        // Every filter request that filterData emits is sent in turn. A null request calls onError
        // with null and is skipped, and the stream stays open for later requests. Results reach
        // the main thread after a 500 ms delay. onDetachFilter cancels this pipeline.
        subscrChatRoomApiFilter = filterData.filter(jsonObject -> {
            if (jsonObject != null) return true;
            else {
                onError.call(null);
                return false;
            }
        }).flatMap(request -> QismoRestApi.getInstance().setChatRoomFilter(request))
                .map(filterResponse -> {
                    // The cursor callback fires before the rooms are formatted. It runs on the io
                    // thread, not the main thread, because it comes before observeOn.
                    onCursorAfter.call(filterResponse.getCursorAfter());
                    List<CustomerRoom> customerRooms = filterResponse.getData().getCustomerRooms();
                    for (int i = 0; i < customerRooms.size(); i++) {
                        setMultichannelDataTime(customerRooms.get(i));
                    }
                    return filterResponse;
                })
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public List<PeldavikChatRoom> checkListFilter(List<CustomerRoom> customerRoomList) {
        List<Long> listRoomId = new ArrayList<>();
        for (CustomerRoom customerRoom : customerRoomList) {
            // Room ids arrive as strings, and one that is not numeric throws NumberFormatException
            // here, before any request is made.
            listRoomId.add(Long.parseLong(customerRoom.getRoomId()));
        }
        // Blocks the calling thread until the SDK answers. An error becomes a null result, so
        // callers must handle null. single() requires exactly one emission from the stream.
        return PeldavikApi.getInstance().getChatRooms(listRoomId, false, false)
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> null)
                .toBlocking().single();
    }

    @Override
    public void setActiveDeactiveBot(long roomId, boolean isActive, Action<HandledByBotResponse> onSuccess, Action<Throwable> onError) {
        // Passes the request straight through: it runs on io, the result or error is delivered on
        // the main thread, and the subscription is kept for onDetach. The tag, template and
        // blocking methods below follow the same pattern.
        subscrActiveDeactiveBot = QismoRestApi.getInstance().setActiveDeactiveBot(roomId, isActive)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getBot(Action<BotResponse> onSuccess, Action<Throwable> onError) {
        subscrBot = QismoRestApi.getInstance().getBot()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void setMarkResolveAdmin(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        // Resolves the room through the admin endpoint. setMarkResolveAgent is the same except
        // that it uses the agent endpoint and its own field.
        subscrMarkResolveAdmin = QismoRestApi.getInstance().setResolveAsAdmin(isSendEmail, isSendNotes, lastCommentId, notes, roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void setMarkResolveAgent(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        subscrMarkResolveAgent = QismoRestApi.getInstance().setResolveAsAgent(isSendEmail, isSendNotes, lastCommentId, notes, roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getItemTags(Long roomId, Action<ItemTags> onSuccess, Action<Throwable> onError) {
        subscrGetItemTags = QismoRestApi.getInstance().getItemTags(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void createItemTag(Map<String, String> item, Action<DataItemTags> onSuccess, Action<Throwable> onError) {
        subscrCreateItemTags = QismoRestApi.getInstance().createItemTag(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void addItemTags(int roomId, Map<String, String> item, Action<DataItemTags> onSuccess, Action<Throwable> onError) {
        // After the add succeeds, the room's full tag list is read again and only the entries
        // whose id matches the added tag are emitted, so onSuccess receives the stored copy. If no
        // entry matches, onSuccess is never called and the stream just completes.
        subscrAddItemTags = QismoRestApi.getInstance().addItemTags(roomId, item)
                .flatMap(itemTags -> QismoRestApi.getInstance().getItemTags((long) roomId)
                        .flatMap(listItemTags -> Observable.from(listItemTags.getData()))
                        .filter(itemTagsSum -> itemTagsSum.getId() == itemTags.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getOptionTags(Action<ItemTags> onSuccess, Action<Throwable> onError) {
        subscrGetOptionTags = QismoRestApi.getInstance().getOptionTags()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void deleteItemTags(long roomId, int itemId, Action<String> onSuccess, Action<Throwable> onError) {
        // The room id and item id go straight to the delete request, and the response string is
        // passed to onSuccess.
        subscrDeleteItemTags = QismoRestApi.getInstance().deleteItemTags(roomId, itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void validateChatRoom(long roomId, Action<DataCustomerRoom> onSuccess, Action<Throwable> onError) {
        // Formats the times like updateRoomApiById, but delivers the whole DataCustomerRoom
        // wrapper and keeps the subscription for onDetach.
        subscriptionValidateChatRoom = getCustomerRoomById(roomId)
                .map(dataCustomerRoom -> {
                    setMultichannelDataTime(dataCustomerRoom.getData().getCustomerRoom());
                    return dataCustomerRoom;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void blockingWa(String mode, String roomId, String source, String userId, Action<BlockingWa> onSuccess, Action<Throwable> onError) {
        // The four strings are passed to the REST call in this order, without checks or changes.
        subscribeBlockingWa = QismoRestApi.getInstance().blockingWa(
                mode, roomId, source, userId
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getPredefinedIndex(Action<PredefinedIndexResponse> onSuccess, Action<Throwable> onError) {
        subscribePredefinedMessage = QismoRestApi.getInstance().getPredefinedIndex()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getTemplate(String query, int limit, Action<Template> onSuccess, Action<Throwable> onError) {
        // The query and limit are forwarded unchanged, and the Template response goes to onSuccess
        // on the main thread.
        subscriptionGetTemplate = QismoRestApi.getInstance().getTemplate(query, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void validateToShowByChannel(long roomId, Action<Boolean> onSuccess) {
        // Errors are only printed and never passed on, so after a failure onSuccess is not called
        // at all.
        validateToShowByChannel(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, Throwable::printStackTrace);
    }

    @Override
    public Observable<Boolean> validateToShowByChannel(long roomId) {
        // A room may be shown only when its customer room's channel id is in the stored list of
        // allowed ids. A failed customer-room fetch reaches the subscriber as an error.
        return getCustomerRoomById(roomId)
                .flatMap(dataCustomerRoom -> verifyChannelId(dataCustomerRoom
                        .getData().getCustomerRoom().getChannelId()));
    }

    /**
     * Memproses room manual dan pengecekan apakah tampil atau tidak
     * berdasarkan channel admin sudah diatur
     * jika role user adalah agent
     */
    @Override
    public void validateCustomerRoom(long roomId, Action<DataCustomerRoom> onSuccess) {
        // Admins skip the channel check. For everyone else, verifyChannelId runs synchronously
        // inside the filter on the io thread. A room that fails the check is dropped without any
        // signal, and onSuccess is simply not called.
        getCustomerRoomById(roomId)
                .filter(dataCustomerRoom -> SessionManager.isAdmin() ||
                        verifyChannelId(dataCustomerRoom.getData().getCustomerRoom().getChannelId()).toBlocking().single())
                .map(dataCustomerRoom -> {
                    setMultichannelDataTime(dataCustomerRoom.getData().getCustomerRoom());
                    return dataCustomerRoom;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, Throwable::printStackTrace);
    }

    private Observable<Boolean> verifyChannelId(int channelId) {
        return Observable.fromCallable(() -> {
            // The in-memory constant takes priority. When it is empty, the copy in shared
            // preferences is used instead, and that copy may be null.
            String channelIds = PeldavikConstant.CHANNELS_ID;
            if (channelIds.isEmpty())
                return SharedPrefAppConfig.getInstance().getChannelIds();
            else
                return channelIds;
        }).map(listIds -> {
            // A null or empty id list makes no room eligible.
            if (listIds != null && !listIds.isEmpty()) {
                boolean isEligible = false;
                // Parses the JSON that setChannelsId writes. For example, with
                // {"items":[{"id":4},{"id":9}]}, channelId 9 gives true and channelId 7 gives
                // false.
                ChannelsId channelsId = new Gson().fromJson(listIds, ChannelsId.class);
                List<Item> items = channelsId.getItems();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == channelId) {
                        isEligible = true;
                        break;
                    }
                }
                return isEligible;
            } else {
                return false;
            }
        });
    }

    @Override
    public boolean setChannelsId(Channels channels) {
        // Runs only when isLoginNot(ADMIN) is true. Otherwise nothing is built or stored, and the
        // method returns false.
        if (SessionManager.isLoginNot(SessionManager.ADMIN)) {
            StringBuilder listIds = new StringBuilder();
            // Builds {"items":[{"id":..},..]} in a fixed group order: peldavik, wa, custom, line,
            // telegram, fb, ig. With ids 4 and 9 the result is {"items":[{"id":4},{"id":9}]}. With
            // no channels the last character is '[', so nothing is removed and the result is
            // {"items":[]}.
            listIds.append("{\"items\":[");
            Data data = channels.getData();
            for (PeldavikChannelsItem peldavikChannelsItem : data.getPeldavikChannels()) {
                listIds.append("{\"id\":");
                listIds.append(peldavikChannelsItem.getId());
                listIds.append("},");
            }
            for (WaChannelsItem waChannelsItem : data.getWaChannels()) {
                listIds.append("{\"id\":");
                listIds.append(waChannelsItem.getId());
                listIds.append("},");
            }
            for (CustomChannelsItem customChannelsItem : data.getCustomChannels()) {
                listIds.append("{\"id\":");
                listIds.append(customChannelsItem.getId());
                listIds.append("},");
            }
            for (LineChannelsItem lineChannelsItem : data.getLineChannels()) {
                listIds.append("{\"id\":");
                listIds.append(lineChannelsItem.getId());
                listIds.append("},");
            }
            for (TelegramChannelsItem telegramChannelsItem : data.getTelegramChannels()) {
                listIds.append("{\"id\":");
                listIds.append(telegramChannelsItem.getId());
                listIds.append("},");
            }
            for (FbChannelsItem fbChannelsItem : data.getFbChannels()) {
                listIds.append("{\"id\":");
                listIds.append(fbChannelsItem.getId());
                listIds.append("},");
            }
            for (IgChannelsItem igChannelsItem : data.getIgChannels()) {
                listIds.append("{\"id\":");
                listIds.append(igChannelsItem.getId());
                listIds.append("},");
            }
            // drop the trailing comma, if any item was added
            if (listIds.charAt(listIds.length() - 1) == ',')
                listIds.deleteCharAt(listIds.length() - 1);
            listIds.append("]}");
            // Returns true only when a non-empty stored list differs from the new one, and in that
            // case both copies are replaced. For example, a stored {"items":[{"id":4}]} and a new
            // {"items":[{"id":4},{"id":9}]} give true. When the constant is empty, the first list
            // is saved but false is returned, and an identical list changes nothing.
            if (!PeldavikConstant.CHANNELS_ID.equals("") && !PeldavikConstant.CHANNELS_ID.equals(listIds.toString())) {
                PeldavikConstant.CHANNELS_ID = listIds.toString();
                SharedPrefAppConfig.getInstance().setChannelIds(listIds.toString());
                return true;
            } else {
                if (PeldavikConstant.CHANNELS_ID.equals("")) {
                    PeldavikConstant.CHANNELS_ID = listIds.toString();
                    SharedPrefAppConfig.getInstance().setChannelIds(listIds.toString());
                }
            }
        }
        return false;
    }

    @Override
    public Observable<Boolean> verifyEligible(long roomId) {
        // A null response or null data becomes false, and any error also becomes false, so this
        // stream never ends with an error.
        return QismoRestApi.getInstance().checkEligible(roomId)
                .flatMap(eligible -> Observable.just(eligible != null && eligible.getData() != null ?
                        eligible.getData().isIsEligible() : false))
                .onErrorReturn(e -> false);
    }

    @Override
    public Subscription verifyEligible(long roomId, Action<Boolean> onSuccess, Action<Throwable> onError) {
        // The Subscription is returned, so the caller is responsible for cancelling it. Errors
        // from upstream have already become false before they reach onError.
        return verifyEligible(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }


    @Override
    public Subscription leaveRoomAgent(long roomId, int agentId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        // The room id is sent as a string, and the subscription is returned to the caller instead
        // of being stored in a field.
        return QismoRestApi.getInstance().leaveRoomAgent(String.valueOf(roomId), agentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void onDetach() {
        // Cancels the latest subscription held in each of the sixteen fields. Pipelines that are
        // not kept in a field, such as those from updateRoomById or the verifyEligible and
        // leaveRoomAgent callback methods, are not affected.
        if (subscrChatRoom != null) subscrChatRoom.unsubscribe();
        if (subscrAllChatRooms != null) subscrAllChatRooms.unsubscribe();
        if (subscrChatRoomApiFilter != null) subscrChatRoomApiFilter.unsubscribe();
        if (subscrActiveDeactiveBot != null) subscrActiveDeactiveBot.unsubscribe();
        if (subscrBot != null) subscrBot.unsubscribe();
        if (subscrMarkResolveAdmin != null) subscrMarkResolveAdmin.unsubscribe();
        if (subscrMarkResolveAgent != null) subscrMarkResolveAgent.unsubscribe();
        if (subscrGetItemTags != null) subscrGetItemTags.unsubscribe();
        if (subscrCreateItemTags != null) subscrCreateItemTags.unsubscribe();
        if (subscrGetOptionTags != null) subscrGetOptionTags.unsubscribe();
        if (subscrDeleteItemTags != null) subscrDeleteItemTags.unsubscribe();
        if (subscrAddItemTags != null) subscrAddItemTags.unsubscribe();
        if (subscriptionValidateChatRoom != null) subscriptionValidateChatRoom.unsubscribe();
        if (subscribeBlockingWa != null) subscribeBlockingWa.unsubscribe();
        if (subscribePredefinedMessage != null) subscribePredefinedMessage.unsubscribe();
        if (subscriptionGetTemplate != null) subscriptionGetTemplate.unsubscribe();
    }

    @Override
    public void onDetachFilter() {
        // Cancels only the filter pipeline and leaves the other requests running, so
        // getChatRoomsApiFilter can then start a new filter stream.
        if (subscrChatRoomApiFilter != null) subscrChatRoomApiFilter.unsubscribe();
    }

}
