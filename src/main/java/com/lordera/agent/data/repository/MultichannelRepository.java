/*
 * Declares the multichannel operations: agent listing, assignment and removal, analytics,
 * take-over and unresolved counts, contact conversations and properties, and Wa pricing (credits,
 * sessions, quotas, estimation charges, templates and broadcasts). It also covers ticketing, bulk
 * resolve and feature flags. Results come back through Action callbacks for success and error.
 * Methods returning a Subscription let the caller cancel the request, while the void ones give the
 * caller no handle.
 */
package com.lordera.agent.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.addagent.AddAgentResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWa;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWaById;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.lordera.agent.data.model.contact.conversation.listbystatus.ContactConversation;
import com.lordera.agent.data.model.contact.customer.CustomerContactResult;
import com.lordera.agent.data.model.contact.roperties.ContactProperties;
import com.lordera.agent.data.model.feature.Feature;
import com.lordera.agent.data.model.messagetemplate.MessageTemplate;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.resolved.UnresolvedResponse;
import com.lordera.agent.data.model.takeover.TakeOverEnable;
import com.lordera.agent.data.model.ticketing.config.ConfigTicketing;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.ticketing.submit.SubmitTicketing;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.ui.common.BulkResolveWaListener;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

public interface MultichannelRepository {
    /**
     * Paging uses both page and cursorAfter. scope and userTypeScope are passed as strings.
     */
    void getListAgent(int limit, String search, int page, String cursorAfter, String scope, String userTypeScope, Action<AgentResponse> onSuccess, Action<Throwable> onError);

    /**
     * replaceLatestAgent is the only input that sets this apart from addAgent, which takes the
     * same roomId and agentId.
     */
    void assignToAgent(int roomId, int agentId, boolean replaceLatestAgent, Action<AddAgentResponse> onSuccess, Action<Throwable> onError);

    void removeAgent(int roomId, int agentId, Action<JsonObject> onSuccess, Action<Throwable> onError);

    /**
     * Delivers the agents as a plain list, not wrapped in an AgentResponse.
     */
    void getAllAgent(int roomId, Action<List<AgentsItem>> onSuccess, Action<Throwable> onError);

    void addAgent(int roomId, int agentId, Action<AddAgentResponse> onSuccess, Action<Throwable> onError);

    void getAnalytics(String appCode, String type, Action<JsonObject> onSuccess, Action<Throwable> onError);

    void takeOverAgent(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError);

    void getTakeOverEnable(Action<TakeOverEnable> onSuccess, Action<Throwable> onError);

    void getOtherAgent(int roomId, String cursorAfter, String search, Action<AgentResponse> onSuccess, Action<Throwable> onError);

    /**
     * getUnresolved, getSpvUnresolved and getAdminUnresolved share the UnresolvedResponse type and
     * take no arguments, so the caller selects the variant.
     */
    void getUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError);

    void getSpvUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError);

    void getAdminUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError);

    /**
     * cursorAfter is a String here, unlike the boxed Long lastCommentId in
     * getContactConversationDetail.
     */
    Subscription getContactConversation(int contactId, String status, String cursorAfter, Action<ContactConversation> onSuccess, Action<Throwable> onError);

    Subscription getContactConversationDetail(int contactId, int conversationId, String token, Long lastCommentId, Action<List<PeldavikComment>> onSuccess, Action<Throwable> onError);

    Subscription getCustomerInformation(int customerId, Action<CustomerContactResult> onSuccess, Action<Throwable> onError);

    Subscription getContactProperties(int customerId, Action<ContactProperties> onSuccess, Action<Throwable> onError);

    /**
     * Sends the property as a raw JsonObject and gets back CustomerProperties.
     */
    Subscription updateCustomerProperty(int customerId, JsonObject property, Action<CustomerProperties> onSuccess, Action<Throwable> onError);

    /**
     * contactId comes as an Observable<Integer> rather than an int, unlike getContactProperties.
     */
    Subscription getCustomerProperties(Observable<Integer> contactId, Action<CustomerProperties> onSuccess, Action<Throwable> onError);

    /**
     * templateId is a boxed Integer, so it can be passed as null.
     */
    Subscription getEstimationCharge(int roomId, Integer templateId, Action<JsonObject> onSuccess, Action<Throwable> onError);

    /**
     * Takes waChannelId in addition to the appCode and type that getAnalytics takes.
     */
    void getAnalyticsWaCredit(String appCode, String type, int waChannelId, Action<JsonObject> onSuccess, Action<Throwable> onError);

    /**
     * Looks up sessions by the user's waUserId on one channel. The result is a WaSessions, whose
     * data list holds session Data items.
     */
    Subscription getWaSessionChat(String waUserId, int channelId, Action<WaSessions> onSuccess, Action<Throwable> onError);

    /**
     * The result is the WaCredits wrapper; the figures sit in its getData().
     */
    Subscription getWaCredits(int channelId, Action<WaCredits> onSuccess, Action<Throwable> onError);

    /**
     * The quota comes back as a bare Integer for the given channel and category id.
     */
    Subscription getWaHsmQuota(int channelId, String categoryId, Action<Integer> onSuccess, Action<Throwable> onError);

    void getWaMessageTemplate(int channelId, Action<MessageTemplate> onSuccess, Action<Throwable> onError);

    /**
     * Returns the raw JsonElement, so the caller parses the reply itself.
     */
    void sendWaMessageTemplate24(int roomId, int templateDetailId, Action<JsonElement> onSuccess, Action<Throwable> onError);

    /**
     * Reports the total and page through separate onTotal and onPage callbacks, apart from the
     * template list in onSuccess.
     */
    Subscription getWaBroadcastTemplate(String query, String category, int page, int channelId, int limit, Action<Integer> onTotal, Action<Integer> onPage, Action<List<HsmTemplatesItem>> onSuccess, Action<Throwable> onError);

    Subscription sendWaBroadcast(RequestBroadcast request, Action<JsonElement> onSuccess, Action<Throwable> onError);

    /**
     * page and limit are boxed Integers, so either can be null.
     */
    void getBroadcastHistory(int roomId, Integer page, Integer limit, Action<BroadcastHistoryResponse> onSuccess, Action<Throwable> onError);

    /**
     * Identifies the agent by both agentId and agentSdkEmail.
     */
    void getAgentAnalytics(String appCode, String type, int agentId, String agentSdkEmail, Action<JsonObject> onSuccess, Action<Throwable> onError);

    /**
     * contactId arrives as an Observable, and func maps the customer properties to the submit call.
     */
    void submitTicketing(Observable<Integer> contactId, Func1<CustomerProperties, Observable<SubmitTicketing>> func, Action<JsonObject> onSuccess, Action<Throwable> onError);

    Subscription getConfig(boolean forceRefresh, Action<JsonObject> onSuccess, Action<Throwable> onError);

    void bulkResolveWa(Action<BulkResolveWa> onSuccess, Action<Throwable> onError);

    /**
     * Reports through a BulkResolveWaListener plus separate onProgress and bulkResolveProgress
     * callbacks. id names the job, as it does in bulkResolveWaByIdAbort and getBulkResolveWaById.
     */
    void bulkResolveWaByIdWithRepeat(int id, BulkResolveWaListener listener, Action<Progress> onProgress, Action<BulkResolveWaById> bulkResolveProgress, Action<Throwable> onError);

    void bulkResolveWaByIdAbort(int id, Action<BulkResolveWaById> onSuccess, Action<Throwable> onError);

    void getFeatures(boolean byPassCash, Action<Feature> onSuccess, Action<Throwable> onError);

    void getBulkResolveWaById(int id, Action<BulkResolveWaById> onSuccess, Action<Throwable> onError);

    void onDetach();

    void getConfigTicketing(Action<ConfigTicketing> onSuccess, Action<Throwable> onError);

    /**
     * Returns available agents as a plain list, paged by limit and page.
     */
    void availableAgent(int roomId, int limit, int page, Action<List<AgentsItem>> onSuccess, Action<Throwable> onError);
}
