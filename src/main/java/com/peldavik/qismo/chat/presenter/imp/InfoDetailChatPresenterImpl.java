/*
 * Loads and edits the detail data of one chat room for a detail screen, such as room info, notes,
 * tags, bot state, agents, broadcast history, config flags, WhatsApp credits and sessions, and
 * customer properties. Most public methods hand one request to a repository, send the success
 * result to a callback on the view, and send failures through handleError. Ticket submission is
 * the longest path: a contact id is resolved, the repository passes customer properties to a
 * function that loads user info for the room, and the result is turned into a SubmitTicketing
 * payload built from the room, user info, tags, agent profile and notes. The customerRoom field is
 * shared state that getCustomerRoom and validateAndGetContactId fill and later contact id lookups
 * reuse. onDetach cancels the stored subscriptions and detaches all three repositories.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.UserInfoResponse.Extras;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.ticketing.submit.Agent;
import com.lordera.agent.data.model.ticketing.submit.Customer;
import com.lordera.agent.data.model.ticketing.submit.SubmitTicketing;
import com.lordera.agent.data.model.ticketing.submit.TicketPayload;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.presenter.InfoDetailChatPresenter;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InfoDetailChatPresenterImpl {

    /**
     * Receives every result, dialog and error message this presenter produces.
     */
    private final InfoDetailChatPresenter view;
    private final ChatRoomRepository chatRoomRepository;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;

    /**
     * Only these four requests keep their subscriptions, so they are the only ones onDetach can
     * cancel directly; the other requests rely on the repositories' own onDetach.
     */
    private Subscription subscriptionGetRoomMessage;
    private Subscription subscriptionGetConfig;
    private Subscription subscriptionWaCredits;
    private Subscription subscriptionCustomerProperties;

    /**
     * Null until getCustomerRoom succeeds or validateAndGetContactId fetches a room. Once set,
     * contact id lookups reuse it without another request.
     */
    private CustomerRoom customerRoom;

    public InfoDetailChatPresenterImpl(InfoDetailChatPresenter view, ChatRoomRepository chatRoomRepository,
                                       UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.view = view;
        this.chatRoomRepository = chatRoomRepository;
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    /**
     * Loads the room together with its messages on a new thread but passes only roomData.first,
     * the room, on to injectTimeStamp, so the messages are not used here.
     */
    public void loadRoom(long roomId) {
        subscriptionGetRoomMessage = PeldavikApi.getInstance().getChatRoomWithMessages(roomId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(roomData -> {
                            injectTimeStamp(roomData.first);
                        }
                        , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    /**
     * Passes the room through chatRoomRepository.getRoomById and delivers the resulting room to
     * view.refreshRoom on the main thread. Errors from the lookup and from the chain both go to
     * handleError.
     */
    private void injectTimeStamp(PeldavikChatRoom room) {
        Observable.just(room)
                .flatMap(r -> chatRoomRepository.getRoomById(room,
                        throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))))
                .doOnNext(peldavikChatRoom -> {
                    PeldavikComment peldavikComment = peldavikChatRoom.getLastComment();
                    if (peldavikComment != null) {
                        peldavikChatRoom.setLastComment(peldavikComment);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::refreshRoom
                        , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))
                );
    }

    public void setActiveDeactiveBot(long idRoom, boolean active) {
        chatRoomRepository.setActiveDeactiveBot(idRoom, active, view::onActiveDeactiveBot
                , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))
        );
    }

    public void getBot() {
        chatRoomRepository.getBot(view::getBot
                , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))
        );
    }

    public void getUserInfo(long roomId) {
        userRepository.getUserInfo(roomId, view::onUserRoomInfo, throwable ->
                handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    /**
     * On success the view gets the updated rooms and then a success dialog. On failure the failure
     * dialog is shown before handleError, so an unauthorized error also shows that dialog.
     */
    public void updateNotes(JsonObject jsonObject) {
        userRepository.setNotes(jsonObject, response -> {
            view.getUpdateRooms(response);
            view.showAlertDialog(true, "Note has been updated.");
        }, throwable -> {
            view.showAlertDialog(false, "Something went wrong while saving the note.\nPlease try again");
            handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class));
        });
    }

    public void getTags(long roomId) {
        chatRoomRepository.getItemTags(roomId, view::getItemTags
                , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))
        );
    }

    /**
     * The failure dialog is shown after handleError for every error, whatever its cause, so its
     * fixed text appears even for network or auth failures.
     */
    public void createdItemTag(Map<String, String> request) {
        chatRoomRepository.createItemTag(request, view::updateItemTag, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class));
            view.showAlertDialog(false, "RoleData already exist");
        });
    }

    /**
     * As with createdItemTag, every failure shows the fixed dialog text after handleError has run.
     */
    public void addItemTags(int idRoom, Map<String, String> request) {
        chatRoomRepository.addItemTags(idRoom, request, view::updateItemTag, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class));
            view.showAlertDialog(false, "Tag not found");
        });
    }

    public void getOptionTags() {
        chatRoomRepository.getOptionTags(view::getOptionTags, throwable ->
                handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    public void deleteItemTags(long idRoom, int tagId) {
        // The success value is ignored; the view only gets a dialog, not an updated tag list.
        chatRoomRepository.deleteItemTags(idRoom, tagId, s -> {
            view.showAlertDialog(true, "Success remove tag");
        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class));
            view.showAlertDialog(false, "Filed");
        });
    }

    /**
     * page and limit are boxed, so null may be passed through to the repository unchanged.
     */
    public void getBroadcastHistory(int roomId, Integer page, Integer limit) {
        multichannelRepository.getBroadcastHistory(roomId, page, limit, view::broadcastHistory
                , throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class))
        );
    }

    /**
     * Blocks the calling thread until the room info arrives. onErrorReturn turns any failure into
     * a null result, so callers get null instead of an exception and must check for it.
     */
    public PeldavikChatRoom getRoomData(long roomId) {
        return PeldavikApi.getInstance()
                .getChatRoomInfo(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> null)
                .toBlocking()
                .single();
    }

    public void getAllAgent(int roomId) {
        multichannelRepository.getAllAgent(roomId, view::onDataAgentReady,
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    public void getConfigTicketing() {
        multichannelRepository.getConfigTicketing(view::onConfigTicketing, throwable ->
                handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    /**
     * The contact id comes from validateAndGetContactId, which may also fill the customerRoom
     * cache. On success the view gets true and the response's "status" string. An error whose
     * message contains "HTTP 401 " goes to handleError; any other error, including one with a null
     * message, reports false with a fixed text.
     */
    public void submitTicketing(int accountId, PeldavikChatRoom peldavikChatRoom, List<DataItemTags> tags, Profile profile, String notes) {
        multichannelRepository.submitTicketing(validateAndGetContactId(peldavikChatRoom),
                customerProperties -> userRepository.getUserInfo(peldavikChatRoom.getId())
                        .map(ticketData -> creteSubmitTicketing(accountId, peldavikChatRoom, ticketData, tags, profile
                                , notes, customerProperties)),
                object -> view.onSubmitTicketingResult(true, object.get("status").getAsString()), throwable -> {
                    if (throwable.getMessage() != null && throwable.getMessage().contains("HTTP 401 ")) {
                        handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class));
                    } else {
                        view.onSubmitTicketingResult(false, "ticketing is not enabled/set properly");
                    }
                });
    }

    /**
     * Notes that are null or the literal text "null" become an empty string; for example notes
     * "null" gives "". When the user info has no extras, the additional info is an empty list.
     */
    private SubmitTicketing creteSubmitTicketing(int accountId, PeldavikChatRoom peldavikChatRoom, UserInfo ticketData,
                                                 List<DataItemTags> tags, Profile profile, String notes, CustomerProperties customerProperties) {
        TicketPayload payload = new TicketPayload();
        payload.setRoomId((int) peldavikChatRoom.getId());
        payload.setChannelId(ticketData.getData().getChannelId());
        payload.setChannelName(ticketData.getData().getChannelName());
        payload.setNotes(notes == null || notes.equals("null") ? "" : notes);
        payload.setChannelType(createChannelTicket(peldavikChatRoom));
        payload.setTag(tags);
        payload.setAgent(createAgentTicket(profile));
        payload.setCustomer(createCustomerTicket(peldavikChatRoom, ticketData));
        payload.setCustomerProperties(customerProperties.getData().getCustomerProperties());
        Extras extras = ticketData.getData().getExtras();
        payload.setAdditionalInfo(extras != null ? extras.getUserProperties() : new ArrayList<>());
        return new SubmitTicketing(accountId, payload);
    }

    private Customer createCustomerTicket(PeldavikChatRoom peldavikChatRoom, UserInfo ticketData) {
        Customer customer = new Customer();
        customer.setUserId(ticketData.getData().getUserId());
        customer.setAvatar(peldavikChatRoom.getAvatarUrl());
        customer.setName(peldavikChatRoom.getName());
        return customer;
    }

    /**
     * Type is "agent" only when the profile type equals SessionManager.AGENT, otherwise "admin".
     * The email falls back in order: the profile email, then the locally stored current user's
     * email, then the profile's email address. For example, a profile email of "" and a null local
     * email leads to getEmailAddress being used.
     */
    private Agent createAgentTicket(Profile profile) {
        String type = profile.getDataProfile().getType() == SessionManager.AGENT ? "agent" : "admin";
        String email = profile.getDataProfile().getEmail();
        if (email == null || email.isEmpty()) {
            email = userRepository.getLocalCurrentUser().getEmail();
        }
        if (email == null || email.isEmpty()) {
            email = profile.getDataProfile().getEmailAddress();
        }
        Agent agent = new Agent();
        agent.setName(profile.getDataProfile().getName());
        agent.setEmail(email);
        agent.setType(type);
        return agent;
    }

    private String createChannelTicket(PeldavikChatRoom peldavikChatRoom) {
        // Compared case-insensitively, so "WA" maps to "WhatsApp". Any value not listed, including
        // an empty one, gives "Custom Channel".
        String channel = peldavikChatRoom.getOptions().optString("channel");
        return channel.equalsIgnoreCase("peldavik") ? "Peldavik Widget" :
                channel.equalsIgnoreCase("wa") ? "WhatsApp" :
                        channel.equalsIgnoreCase("fb") ? "Facebook" :
                                channel.equalsIgnoreCase("telegram") ? "Telegram" :
                                        channel.equalsIgnoreCase("line") ? "Line" :
                                                channel.equalsIgnoreCase("ig") ? "Instagram" : "Custom Channel";
    }

    public void getProfile(final Action<Profile> profileAction) {
        // The first callback runs when the repository reports a role switch and forces a session
        // logout. The profile itself goes to profileAction.
        userRepository.getProfile(roleSwitched -> ChatMultichannel.getInstance()
                        .sessionForceLogout(ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)),
                profileAction, throwable -> handleError(throwable, ChatMultichannel.getLineCode(InfoDetailChatPresenterImpl.class)));
    }

    public void getCustomerRoom(long roomId) {
        // Caches the room and then decides on contact access from whether its contactId is
        // non-null. Errors are only printed, so the view gets no contact or config callbacks in
        // that case.
        chatRoomRepository.updateRoomApiById(roomId, customerRoom -> {
            this.customerRoom = customerRoom;
            getConfig(customerRoom.getContactId() != null);
        }, Throwable::printStackTrace);
    }

    /**
     * Without a contact, onContactDetail(2) fires first, whatever the later config result is.
     * Agents fetch the config; other roles never hide the customer id and get contact access
     * exactly when a contact exists.
     */
    private void getConfig(boolean hasContact) {
        if (!hasContact) {
            view.onContactDetail(2);
        }
        if (SessionManager.isAgent()) {
            subscriptionGetConfig = multichannelRepository.getConfig(false,
                    jsonObject -> {
                        boolean hideId = false;
                        boolean contactAccess = false;
                        // The hide flag defaults to false when the key is missing.
                        if (jsonObject.has("hide_agent_inbox_customer_id")) {
                            hideId = jsonObject.get("hide_agent_inbox_customer_id").getAsBoolean();
                        }
                        // Access needs both a contact and a true agent_contact_access flag. For
                        // example, hasContact true with {"agent_contact_access":true} gives true,
                        // while hasContact false gives false whatever the config says.
                        contactAccess = hasContact && jsonObject.has("agent_contact_access")
                                && jsonObject.get("agent_contact_access").getAsBoolean();
                        setConfigResult(hideId, contactAccess);
                    },
                    throwable -> setConfigResult(false, false));
        } else {
            setConfigResult(false, hasContact);
        }
    }

    /**
     * The view always gets the hide flag before the access flag.
     */
    private void setConfigResult(boolean hideCustomerId, boolean contactAccess) {
        view.onAgentCustomerId(hideCustomerId);
        view.onAgentContactAccess(contactAccess);
    }

    public void getWaCredits(int channelId) {
        // Errors are only printed, so the view is not told about a failure.
        subscriptionWaCredits = multichannelRepository.getWaCredits(channelId
                , view::onWaCredits
                , Throwable::printStackTrace);
    }

    public void getCustomerProperties(PeldavikChatRoom peldavikChatRoom) {
        // The contact id may come from the cached customerRoom. As with WA credits, failures are
        // only printed.
        subscriptionCustomerProperties = multichannelRepository.getCustomerProperties(validateAndGetContactId(peldavikChatRoom)
                , view::onCustomerProperties
                , Throwable::printStackTrace);
    }

    // Uses the cached customer room when available, otherwise fetches and caches it
    private Observable<Integer> validateAndGetContactId(PeldavikChatRoom peldavikChatRoom) {
        return customerRoom != null ?
                Observable.just(customerRoom.getContactId())
                : chatRoomRepository.getCustomerRoomById(peldavikChatRoom.getId())
                .map(customerRoomResponse -> {
                    // This assignment runs only when the returned observable is subscribed, so the
                    // cache is filled by the first subscriber.
                    customerRoom = customerRoomResponse.getData().getCustomerRoom();
                    return customerRoom.getContactId();
                });
    }

    /**
     * Unauthorized errors are posted as an event tagged with the line code instead of being shown;
     * all other errors go to the view.
     */
    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            view.showErrorMessage(throwable);
        }
    }

    /**
     * Cancels each stored subscription that was started, then detaches the three repositories.
     */
    public void onDetach() {
        if (subscriptionGetRoomMessage != null) {
            subscriptionGetRoomMessage.unsubscribe();
        }
        if (subscriptionGetConfig != null) {
            subscriptionGetConfig.unsubscribe();
        }
        if (subscriptionWaCredits != null) {
            subscriptionWaCredits.unsubscribe();
        }
        if (subscriptionCustomerProperties != null) {
            subscriptionCustomerProperties.unsubscribe();
        }
        chatRoomRepository.onDetach();
        userRepository.onDetach();
        multichannelRepository.onDetach();
    }

    public void getWaSessions(String waUserId, int channelId) {
        // Errors go straight to view.onErrorSessions and bypass handleError, so unauthorized
        // errors are not posted as events here.
        multichannelRepository.getWaSessionChat(waUserId, channelId, view::onSessions, view::onErrorSessions);
    }
}
