/*
 * Home-screen presenter that extends the shared room-list presenter: it asks the multichannel,
 * user and chat-room repositories for counts, profile, availability, channels, features and
 * config, and passes each result to a matching View callback. Most failures go through
 * handleError, which posts an unauthorized event or shows the error on the view. Channel and
 * config loading keep their subscriptions in fields so onDetachProfile can cancel them. Filter and
 * search overrides tell the view first, then delegate to the superclass. Some calls also write
 * process-wide state: ChatConstant.IS_WA_CHANNEL_FOUND in getChannels and PeldavikConstant.FEATURE
 * in onDetachProfile.
 */
package com.peldavik.qismo.chat.presenter.imp;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.common.ActionEmpty;
import com.lordera.agent.data.datastore.local.SharedDataLocal;
import com.lordera.agent.data.datastore.local.SharedPrefFilter;
import com.lordera.agent.data.model.checkavailability.AvailabilityResponse;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.resolved.UnresolvedResponse;
import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.handler.NotificationHandler;
import com.lordera.agent.handler.filter.ChatFilterHandler;
import com.lordera.agent.handler.filter.FilterHandler;
import com.lordera.agent.presenter.impl.ListRoomPresenterImpl;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.message.ChatConstant;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikDateUtil;

import java.util.List;

import org.json.JSONException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adds home-screen calls and view notifications on top of the inherited room-list filtering and
 * paging.
 */
public class HomePresenterImpl extends ListRoomPresenterImpl {

    private final View view;
    private final MultichannelRepository multichannelRepository;
    private final UserRepository userRepository;
    private final ChatRoomRepository chatRoomRepository;
    /**
     * Stays null until getChannels runs; kept so onDetachProfile can cancel the request.
     */
    private Subscription subscriptionGetChannels;
    /**
     * Stays null until getConfig runs; cancelled in onDetachProfile.
     */
    private Subscription subscriptionGetConfigs;

    public HomePresenterImpl(View view, MultichannelRepository multichannelRepository, ChatRoomRepository chatRoomRepository, UserRepository userRepository,
                             FilterHandler chatFilterHandler, int limit) {
        // The same chatRoomRepository goes to the superclass and is also kept here for channel,
        // eligibility and customer-room calls.
        super(chatRoomRepository, chatFilterHandler, limit);
        this.multichannelRepository = multichannelRepository;
        this.chatRoomRepository = chatRoomRepository;
        this.userRepository = userRepository;
        this.view = view;
    }

    /**
     * The agent's own unresolved count is delivered to view.getUnresolvedCount.
     */
    public void getTotalUnresolved() {
        multichannelRepository.getUnresolved(view::getUnresolvedCount, throwable ->
                handleError(throwable,ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void getTotalAdminUnresolved(){
        multichannelRepository.getAdminUnresolved(view::getAdminUnresolvedCount, throwable ->
                handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    /**
     * The supervisor count reuses view::getAdminUnresolvedCount, so admin and supervisor totals
     * arrive through the same view callback.
     */
    public void getTotalSpvUnresolved() {
        multichannelRepository.getSpvUnresolved(view::getAdminUnresolvedCount, throwable ->
                handleError(throwable,ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void takeOverAgent() {
        // Any failure, whatever its cause, shows the same fixed info dialog instead of going
        // through handleError.
        multichannelRepository.takeOverAgent(view::takeOverAgent, throwable ->
                view.showInfoDialog("No unserved customer"));
    }

    /**
     * The enabled flag comes from the response data and spvAvailabel is passed through unchanged;
     * failures go to view.errorTakeOver, not handleError.
     */
    public void getTakeOverEnable(boolean spvAvailabel) {
        multichannelRepository.getTakeOverEnable(takeOverEnable ->
                view.setButtonTakeOver(takeOverEnable.getData().isIsAgentTakeoverEnabled(), spvAvailabel), view::errorTakeOver);
    }

    /**
     * Detaches only the multichannel and user repositories; the channel and config subscriptions
     * are cancelled solely in onDetachProfile.
     */
    public void onDetach() {
        multichannelRepository.onDetach();
        userRepository.onDetach();
    }

    /**
     * Caps the badge text, e.g. "150" gives "99+" while "99" and "7" are returned as given;
     * non-numeric input makes Integer.parseInt throw NumberFormatException.
     */
    public String getTotalUnserved(String unresolvedCount) {
        String count;
        if (Integer.parseInt(unresolvedCount) > 99)
            count = "99+";
        else
            count = unresolvedCount;
        return count;
    }


    /**
     * A role switch forces a session logout instead of showing the profile.
     */
    public void getProfile() {
        // The second callback hands the loaded profile to the view, and errors go through
        // handleError.
        userRepository.getProfile(roleSwitched ->
                        ChatMultichannel.getInstance().sessionForceLogout(
                                ChatMultichannel.getLineCode(HomePresenterImpl.class)),
                profile -> view.setProfile(profile),
                throwable -> handleError(throwable,
                        ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void setUserStatus(boolean status) {
        userRepository.setUserStatus(status, view::setAvailableStatus, throwable ->
                handleError(throwable,ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    /**
     * Marks the user unavailable and reports the outcome only through call: true on success, false
     * on any failure, with no view update here.
     */
    public void logoutUser(Action<Boolean> call) {
        userRepository.setUserStatus(false, setAvailablilityResponse -> {
            call.call(true);
        }, throwable -> {
            call.call(false);
        });
    }

    public void getUserStatus() {
        userRepository.checkAvailability(view::getAvailableStatus, throwable ->
                handleError(throwable,ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    /**
     * Unauthorized failures are posted as an event tagged with the caller's line code instead of
     * reaching the view; every other throwable is shown by the view.
     */
    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else
            view.showErrorMessage(throwable);
    }

    /**
     * The only place the channel and config subscriptions are cancelled. It also resets the global
     * PeldavikConstant.FEATURE to null.
     */
    public void onDetachProfile() {
        // Both checks guard against getChannels or getConfig never having been called.
        if (subscriptionGetChannels != null)
            subscriptionGetChannels.unsubscribe();

        if (subscriptionGetConfigs != null) {
            subscriptionGetConfigs.unsubscribe();
        }
        userRepository.onDetach();
        PeldavikConstant.FEATURE = null;

    }

    public void getFilterClearData(Context context) {
        // Clears the stored filter preferences through SharedPrefFilter.
        new SharedPrefFilter(context).clearData();
    }

    public void setUser(Context context, int userType) {
        // The userType argument overwrites whatever type the repository returned before the user
        // is saved to SharedDataLocal.
        userRepository.getCurrentUser(currentUser -> {
            currentUser.setType(userType);
            new SharedDataLocal(context).setUser(currentUser);
        }, throwable ->
                handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void getChannels() {
        // The mapping runs on the io scheduler and sets the global WhatsApp flag before the view
        // receives the result on the main thread; a null or empty WA channel list yields false.
        subscriptionGetChannels = chatRoomRepository.getChannel()
                .map(channels -> {
                    boolean hasWaChannel = channels.getData().getWaChannels() != null && !channels.getData().getWaChannels().isEmpty();
                    ChatConstant.IS_WA_CHANNEL_FOUND = hasWaChannel;
                    return hasWaChannel;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::onGetChannel,
                        throwable -> handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void getFeatures() {
        // Only the features list inside the response data reaches the view.
        multichannelRepository.getFeatures(true, featuresResponse -> {
                    view.onGetFeature(featuresResponse.getData().getFeatures());
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
    }

    public void validateChatRoom(PeldavikComment peldavikComment, ActionEmpty call) {
        // Supervisors wait for an eligibility check, and call runs only when the result is TRUE,
        // so false or null skips both verification and call. Other roles always run call,
        // verifying first unless the comment is a leave-room event.
        if (SessionManager.isSpv()) {
            chatRoomRepository.verifyEligible(peldavikComment.getRoomId(), isEligible -> {
                // Boolean.TRUE.equals treats a null result as not eligible without unboxing.
                if (Boolean.TRUE.equals(isEligible)) {
                    verifyChatroom(peldavikComment);
                    call.call();
                }
            }, throwable ->
                    handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
        } else {

            if (!NotificationHandler.isLeaveRoom(peldavikComment)) {
                verifyChatroom(peldavikComment);
            }
            call.call();
        }
    }

    /**
     * Optionally refreshes the chat room from the comment's extra payload, then fetches the
     * customer room, overwrites its last-comment fields from this comment and shows it.
     */
    private void verifyChatroom(PeldavikComment peldavikComment) {
        String extraPayload = peldavikComment.getExtraPayload();
        if (extraPayload != null && !extraPayload.isEmpty()) {
            onShowMessage(peldavikComment, extraPayload);
        }

        chatRoomRepository.validateCustomerRoom(peldavikComment.getRoomId(), getCustomerRoomResponse -> {

            // A null response is dropped silently, so the view is not updated.
            if (getCustomerRoomResponse == null) {
                return;
            }

            CustomerRoom customerRoom = getCustomerRoomResponse.getData().getCustomerRoom();
            customerRoom.setLastCommentText(peldavikComment.getMessage());
            // System events are labelled "system"; otherwise the sender is "customer" when the
            // sender email equals the room's user id, and "agent" when it does not.
            if (peldavikComment.getType() == PeldavikComment.Type.SYSTEM_EVENT) {
                customerRoom.setLastCommentSenderType("system");
            } else {
                customerRoom.setLastCommentSenderType(peldavikComment.getSenderEmail().equals(customerRoom.getUserId()) ?
                        "customer" : "agent");
            }
            // The comment time is converted with PeldavikDateUtil.toFullDateFormat before being
            // stored on the room.
            customerRoom.setLastCommentTimestamp(PeldavikDateUtil.toFullDateFormat(peldavikComment.getTime()));
            view.showCustomerRoom(customerRoom);
        });
    }

    private void onShowMessage(PeldavikComment peldavikComment, String extraPayload) {
        try {
            // Parsing the payload can throw JSONException; the catch below then only prints the
            // trace and no room fetch happens.
            boolean isChatNotification = NotificationHandler.isChatRoomNotification(extraPayload);
            String tokenSDK = ChatMultichannel.getInstance().getUserRepository().getTokenSdk();

            chatRoomRepository.getChatRoom(tokenSDK, peldavikComment.getRoomId(), peldavikChatRoom -> {
                // The room is fetched either way, but the view hears about it only when the
                // payload is not a chat-room notification.
                if (!isChatNotification) {
                    view.onChatRoomUpdated(peldavikChatRoom);
                }
            }, throwable ->
                    handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getConfig(boolean isForceRefresh) {
        // The returned subscription is kept so onDetachProfile can cancel it.
        subscriptionGetConfigs = multichannelRepository.getConfig(isForceRefresh,
                view::onGetConfig,
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(HomePresenterImpl.class))
        );
    }

    @Override
    public void applyFilterByChannel(List<String> channelIds, List<String> channels, boolean filterActive) {
        // The view is told the flag before the superclass applies the channel filter.
        view.onFilterActive(filterActive);
        super.applyFilterByChannel(channelIds, channels, filterActive);
    }

    @Override
    public void applyFilterByBot(String modeName) {
        // The filter counts as active for any mode whose name differs from BOT_MODE.NOT_ACTIVE's
        // string.
        view.onFilterActive(!modeName.equals(ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString()));
        super.applyFilterByBot(modeName);
    }

    @Override
    public void applyFilterByTag(List<String> tags) {
        // Any non-null list counts as active, including an empty one.
        view.onFilterActive(tags != null);
        super.applyFilterByTag(tags);
    }

    @Override
    public void applyFilterByAgent(Integer[] agentIds) {
        // Any non-null array counts as active, including an empty one.
        view.onFilterActive(agentIds != null);
        super.applyFilterByAgent(agentIds);
    }

    @Override
    public void setSearchRoom(String searchKey, boolean setSearch, boolean isNetworkFiltered) {
        view.onSearchActive(setSearch);
        super.setSearchRoom(searchKey, setSearch, isNetworkFiltered);
    }

    @Override
    public void clearFiltered() {
        // The view clears its indicators before the superclass clears the filters.
        view.onClearFiltered();
        super.clearFiltered();
    }

    @Override
    public void resetListRooms() {
        // The view resets first, then the superclass resets the room list.
        view.onReset();
        super.resetListRooms();
    }

    /**
     * Callbacks the presenter invokes with repository results, filter state changes and errors.
     */
    public interface View {

        void showInfoDialog(String message);

        void setProfile(Profile profile);

        void setAvailableStatus(SetAvailablilityResponse availablilityResponse);

        void getUnresolvedCount(UnresolvedResponse unresolvedResponse);

        void getAvailableStatus(AvailabilityResponse availabilityResponse);

        void takeOverAgent(UnresolvedResponse unresolvedResponse);

        void setButtonTakeOver(boolean takeOverEnable, boolean spvAvailabel);

        void getAdminUnresolvedCount(UnresolvedResponse unresolvedResponse);

        void errorTakeOver(Throwable throwable);

        void showErrorMessage(Throwable throwable);

        void onGetChannel(boolean hasChannel);

        void onGetFeature(List<FeaturesItem> featuresItems);

        void showCustomerRoom(CustomerRoom customerRoom);

        void onChatRoomUpdated(PeldavikChatRoom peldavikChatRoom);

        void onGetConfig(JsonObject configData);

        void onFilterActive(boolean filterActive);

        void onSearchActive(boolean searchActive);

        void onClearFiltered();

        void hideProgressDialog();

        void onReset();
    }

}
