package com.peldavik.qismo.chat.presenter;

import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.bot.BotResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.handledbot.HandledByBotResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.ticketing.config.ConfigTicketing;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.updateroom.UpdateResponse;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.List;

/**
 * Callback contract for the chat detail screen. Each method receives one loaded or updated result,
 * such as user info, sessions, credits, ticketing, tags, bot state, broadcast history or the agent
 * list. Errors come through showErrorMessage, except for sessions, which have their own error
 * callback.
 */
public interface InfoDetailChatPresenter {
    void showErrorMessage(Throwable e);
    void onUserRoomInfo(UserInfo response);
    void onAgentCustomerId(boolean response);
    void onSessions(WaSessions response);
    /**
     * Reports failures of the sessions request only; other failures go to showErrorMessage.
     */
    void onErrorSessions(Throwable e);
    void onWaCredits(WaCredits response);
    void showAlertDialog(boolean isShow, String titles);
    void onCustomerProperties(CustomerProperties response);
    void refreshRoom(PeldavikChatRoom peldavikChatRoom);
    void onConfigTicketing(ConfigTicketing response);
    /**
     * The flag tells the screen whether to reload the ticketing data after a submit.
     */
    void onSubmitTicketingResult(boolean restartGetDataTicketing, String messsage);
    void getUpdateRooms(UpdateResponse response);
    /**
     * Receives the contact-access setting as a flag that enables or disables navigation.
     */
    void onAgentContactAccess(boolean enableNavigation);
    void onActiveDeactiveBot(HandledByBotResponse response);
    void getBot(BotResponse response);
    void broadcastHistory(BroadcastHistoryResponse response);
    /**
     * Both this and getOptionTags receive ItemTags; they are separate callbacks, so the screen can
     * handle assigned tags and selectable options differently.
     */
    void getItemTags(ItemTags itemTags);
    void getOptionTags(ItemTags itemTags);
    /**
     * Receives one tag item after it is updated, not the whole list.
     */
    void updateItemTag(DataItemTags dataTags);
    void onContactDetail(int i);
    void onDataAgentReady(List<AgentsItem> data);
}
