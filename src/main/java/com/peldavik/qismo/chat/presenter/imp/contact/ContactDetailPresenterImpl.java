/*
 * Presenter for a contact's detail screen: it works out a channel label, loads the customer room
 * and pages through that contact's conversations filtered by status. The flow is
 * requsetConversationWithUserInfo, then user info (fetched once and cached), then generateChannel,
 * then getContactConversation, then getCustomerRoom(String) on the first pass only, then
 * requestConversation. setChatRoom and onAttach must run before that chain starts. curentStatus
 * and curentCursorAfter carry the paging position between requestConversation and
 * requestNextConversation, and subscriptionConversation holds the single request in flight.
 */
package com.peldavik.qismo.chat.presenter.imp.contact;

import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.contact.conversation.listbystatus.ContactConversation;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class ContactDetailPresenterImpl {
    /**
     * These are the values sent as the status filter. curentStatus starts as ONGOING_STATUS.
     */
    public static final String ONGOING_STATUS = "unresolved";
    public static final String RESOLVED_STATUS = "resolved";
    private final ChatRoomRepository chatRoomRepository;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;
    private ContactDetailView view;
    private UserInfo userInfo;
    private PeldavikChatRoom chatRoom;
    private String channelName;
    private CustomerRoom customerRoom;
    private Subscription subscriptionConversation;
    /**
     * Holds the cursor taken from the meta of the last page shown. It stays null until the first
     * page arrives.
     */
    private String curentCursorAfter = null;
    private String curentStatus = ONGOING_STATUS;

    public ContactDetailPresenterImpl(ChatRoomRepository chatRoomRepository, UserRepository userRepository, MultichannelRepository multichannelRepository) {
        this.chatRoomRepository = chatRoomRepository;
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void onAttach(ContactDetailView view) {
        this.view = view;
    }

    public PeldavikChatRoom getChatRoom() {
        return chatRoom;
    }

    public void setChatRoom(PeldavikChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }


    public void requsetConversationWithUserInfo() {
        if (userInfo == null) {
            // generateChannel stores the returned user info, so later calls take the else branch
            // and make no request.
            userRepository.getUserInfo(Long.valueOf(chatRoom.getId()),
                    this::generateChannel,
                    view::onError
            );
        } else {
            generateChannel(userInfo);
        }
    }

    private void generateChannel(UserInfo userInfo) {
        this.userInfo = userInfo;
        // A non-empty channel name from the user info takes priority over the room's options.
        channelName = userInfo.getData().getChannelName();
        if (channelName != null && !channelName.isEmpty()) {
            view.onChannel(channelName);
        } else {
            // The code is lowercased before each comparison, so "FB" and "fb" both match. Each
            // check overrides the one before it, and a code that matches none of them, including
            // an empty one, ends with the custom-channel label.
            String channel = chatRoom.getOptions().optString("channel");
            String channelData = (channel.toLowerCase().equals("peldavik"))
                    ? "Peldavik Widget" : "";
            channelData = (channel.toLowerCase().equals("wa"))
                    ? "WhatsApp" : channelData;
            channelData = (channel.toLowerCase().equals("fb"))
                    ? "Facebook" : channelData;
            channelData = (channel.toLowerCase().equals("telegram"))
                    ? "Telegram" : channelData;
            channelData = (channel.toLowerCase().equals("line"))
                    ? "Line" : channelData;
            channelData = (channel.toLowerCase().equals("ig"))
                    ? "Instagram" : channelData;
            channelData = (channelData.isEmpty())
                    ? "Custom Channel" : channelData;
            view.onChannel(channelData);
        }
        // Conversations are loaded after the label is sent, using the last requested status
        // (ONGOING_STATUS at first).
        getContactConversation(curentStatus);
    }

    public void getContactConversation(String status) {
        this.curentStatus = status;
        // The customer room is needed for its contact id. It is fetched once, and later status
        // changes reuse it and restart from the first page.
        if (customerRoom == null) {
            getCustomerRoom(status);
        } else {
            requestConversation(status, null);
        }
    }

    private void getCustomerRoom(String status) {
        chatRoomRepository.updateRoomApiById(chatRoom.getId(), customerRoom -> {
            // In the fallback path, channelName is null or empty, so the room keeps that value
            // rather than the computed label.
            customerRoom.setChannelName(channelName);
            this.customerRoom = customerRoom;
            view.onCustomerRoom(customerRoom);
            requestConversation(status, null);
        }, view::onError);
    }

    /**
     * Continues with the last requested status and the cursor of the last page shown.
     */
    public void requestNextConversation() {
        requestConversation(curentStatus, curentCursorAfter);
    }

    /**
     * A null cursorAfter asks for the first page. Each call cancels and replaces
     * subscriptionConversation.
     */
    private void requestConversation(String status, String cursorAfter) {
        // Cancelling the previous request keeps an older response from reaching the view after a
        // newer request has been made.
        if (subscriptionConversation != null) {
            subscriptionConversation.unsubscribe();
        }
        subscriptionConversation = multichannelRepository.getContactConversation(
                customerRoom.getContactId(),
                status,
                cursorAfter,
                conversation -> {
                    // When the stored cursor is non-null and equals the cursor this request was
                    // made with, the view is told to stop loading and the page is dropped.
                    // Otherwise the stored cursor advances to the page's cursor and the page is
                    // shown. A first-page request (null cursor) always takes the else branch.
                    if (curentCursorAfter != null && curentCursorAfter.equals(cursorAfter)) {
                        view.onStopLoadConverstion();
                    } else {
                        this.curentCursorAfter = conversation.getMeta().getCursorAfter();
                        view.onConversation(conversation);
                    }
                },
                view::onError
        );
    }

    /**
     * The first call blocks the calling thread until the repository emits, and the result is
     * cached. Unlike getCustomerRoom(String), it does not set the room's channel name.
     */
    public CustomerRoom getCustomerRoom() {
        if (customerRoom == null) {
            customerRoom = chatRoomRepository.
                    getCustomerRoomById(chatRoom.getId())
                    .subscribeOn(Schedulers.io())
                    .toBlocking().single().getData().getCustomerRoom();
        }
        return customerRoom;
    }

    public void onDetach() {
        if (subscriptionConversation != null) {
            subscriptionConversation.unsubscribe();
        }
    }

    /**
     * Compares with the last requested status. A null argument gives false, because curentStatus
     * is never null here.
     */
    public boolean validateStatus(String status) {
        return curentStatus.equals(status);
    }

    public interface ContactDetailView {

        void onCustomerRoom(CustomerRoom room);

        void onConversation(ContactConversation conversation);

        void onChannel(String channel);

        void onError(Throwable throwable);

        void onStopLoadConverstion();
    }
}
