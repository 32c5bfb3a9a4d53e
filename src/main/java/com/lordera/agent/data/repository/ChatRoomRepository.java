/*
 * Declares the chat-room operations: loading channels and rooms, checking whether a room may be
 * shown, tags, bot handling, predefined messages, templates, blocking, resolving and leaving
 * rooms, and filtered room lists. Results arrive in three shapes: Action callbacks for success and
 * error, rx Observables for the caller to chain, or a Subscription the caller can unsubscribe
 * from. validateToShowByChannel and verifyEligible each come in an Observable form and a callback
 * form, so a caller picks whichever fits its flow.
 */
package com.lordera.agent.data.repository;

import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.blokingwa.BlockingWa;
import com.lordera.agent.data.model.bot.BotResponse;
import com.lordera.agent.data.model.channel.Channels;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.customerroom.DataCustomerRoom;
import com.lordera.agent.data.model.filterchannel.FilterResponse;
import com.lordera.agent.data.model.handledbot.HandledByBotResponse;
import com.lordera.agent.data.model.predefinedMessage.PredefinedIndexResponse;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import rx.Observable;
import rx.Subscription;

public interface ChatRoomRepository {
    Observable<Channels> getChannel();
    void getChatRoom(String tokenSdk, long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> onError);
    /**
     * Paging state goes to onPagingResult as a Boolean, separate from the room list passed to
     * onSuccess.
     */
    void getChatRooms(int page, int limit, Action<Boolean> onPagingResult, Action<List<PeldavikChatRoom>> onSuccess, Action<Throwable> onError);
    Observable<PeldavikChatRoom> getRoomById(PeldavikChatRoom room, Action<Throwable> onError);
    void updateRoomById(long roomId, Action<PeldavikChatRoom> onSuccess, Action<Throwable> onError);
    void updateRoomApiById(long roomId, Action<CustomerRoom> onSuccess, Action<Throwable> onError);
    void validateChatRoom(long roomId, Action<DataCustomerRoom> onSuccess, Action<Throwable> onError);
    /**
     * Unlike validateChatRoom, this takes no error callback.
     */
    void validateCustomerRoom(long roomId, Action<DataCustomerRoom> onSuccess);
    void onDetach();
    Observable<DataCustomerRoom> getCustomerRoomById(long roomId);
    /**
     * Builds a room from the API customer data and the SDK room. It may throw JSONException, which
     * callers must handle.
     */
    PeldavikChatRoom injectDataCustomer(CustomerRoom customerRoom, PeldavikChatRoom room) throws JSONException;
    void getBot(Action<BotResponse> onSuccess, Action<Throwable> onError);
    boolean setChannelsId(Channels channels);
    PeldavikChatRoom setMultichannelDataTime(PeldavikChatRoom room) throws JSONException;
    void getOptionTags(Action<ItemTags> onSuccess, Action<Throwable> onError);
    void getItemTags(Long roomId, Action<ItemTags> onSuccess, Action<Throwable> onError);
    /**
     * roomId is an int here, while getItemTags takes a boxed Long and deleteItemTags a long, so
     * callers convert between them.
     */
    void addItemTags(int roomId, Map<String, String>param, Action<DataItemTags> onSuccess, Action<Throwable> onError);
    void deleteItemTags(long roomId,int tagId, Action<String> onSuccess, Action<Throwable> onError);
    void createItemTag(Map<String, String>param, Action<DataItemTags> onSuccess, Action<Throwable> onError);
    void getPredefinedIndex( Action<PredefinedIndexResponse> onSuccess, Action<Throwable> onError);
    void setActiveDeactiveBot(long roomId, boolean isActive, Action<HandledByBotResponse> onSuccess, Action<Throwable> onError);
    void getTemplate(String query, int limit, Action<Template> onSuccess, Action<Throwable> onError);
    /**
     * Every argument, roomId included, is passed as a String.
     */
    void blockingWa(String mode, String roomId, String source, String userId, Action<BlockingWa> onSuccess, Action<Throwable> onError);
    void setMarkResolveAgent(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId, Action<JsonObject> onSuccess, Action<Throwable> onError);
    /**
     * Takes the same parameters as setMarkResolveAgent; the caller chooses which variant to call.
     */
    void setMarkResolveAdmin(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId, Action<JsonObject> onSuccess, Action<Throwable> onError);

    Subscription leaveRoomAgent(long roomId, int agentId, Action<JsonObject> onSuccess, Action<Throwable> onError);

    Observable<Boolean> validateToShowByChannel(long roomId);

    void validateToShowByChannel(long roomId, Action<Boolean> onSuccess);

    /**
     * The filter request arrives as an Observable of JsonObject. The next-page marker goes to
     * onHasMoreResult as a String, separate from filterResult.
     */
    void getChatRoomsApiFilter(Observable<JsonObject> jsonObserver, Action<String> onHasMoreResult, Action<FilterResponse> filterResult, Action<Throwable> onError);

    Subscription verifyEligible(long idRoom, Action<Boolean> onSuccess, Action<Throwable> onError);

    Observable<Boolean> verifyEligible(long roomId);

    void onDetachFilter();

    /**
     * Synchronous: returns SDK rooms for the given customer rooms without any callbacks.
     */
    List<PeldavikChatRoom> checkListFilter(List<CustomerRoom> listCustomerRoom);
}
