/*
 * Wraps REST calls from QismoRestApi in RxJava 1 chains that run the request on the io scheduler
 * and, in most methods, deliver the result or error to the caller's Action callbacks on the
 * Android main thread. Methods that return void keep their Subscription in a field so that
 * onDetach can cancel them. Methods that return a Subscription leave cancellation to the caller.
 * Some methods add logic between request and callback: polling of a bulk resolve job, checks on
 * channel activity and estimated charges, a config cache in SharedPrefAppConfig, and a feature
 * cache in the static PeldavikConstant.FEATURE.
 */
package com.lordera.agent.data.repository.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.QismoRestApi;
import com.lordera.agent.data.model.addagent.AddAgentResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWa;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWaById;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.lordera.agent.data.model.channel.WaChannelsItem;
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
import com.lordera.agent.data.model.ticketing.customerproperties.Data;
import com.lordera.agent.data.model.ticketing.submit.SubmitTicketing;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.estimationcharge.CurrentBalance;
import com.lordera.agent.data.model.wapricing.estimationcharge.EstimationCharge;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.ui.common.BulkResolveWaListener;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.HttpException;
import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MultichannelRepositoryImpl implements MultichannelRepository {

    /**
     * Each field holds only the latest subscription of the methods that write it. Several fields
     * are shared: subscrUnresolved by the three unresolved checks, subscribeAssignToAgent by
     * assignToAgent and addAgent, subscribeAnalytics by the three analytics calls, and
     * subscriptionSingleResolveWaById by the single fetch and the abort. A new call overwrites the
     * handle, so onDetach cancels only the most recent request stored in each field.
     */
    private Subscription subscrUnresolved;
    private Subscription subscrTakeOverAgent;
    private Subscription subscrIsTakeOverEnable;
    private Subscription subscribeOtherAgent;
    private Subscription subscribeAssignToAgent;
    private Subscription subscribeAvailableAgents;
    private Subscription subscribeRemoveAgent;
    private Subscription subscribeAnalytics;
    private Subscription subscriptionBrodcastHistory;
    private Subscription subscribeListAgent;
    private Subscription subscriptionSendMessageTemplate24;
    private Subscription subscriptionGetHsmTemplate;
    private Subscription subscriptionGetAllAgent;
    private Subscription subscriptionGetConfigTicketing;
    private Subscription subscriptionSubmitTicketing;
    private Subscription subscriptionBulkResolveWa;
    private Subscription subscriptionBulkResolveWaById;
    private Subscription subscriptionGetResolveWaById;
    private Subscription subscriptionSingleResolveWaById;
    private Subscription subscriptionGetFeatures;

    /**
     * Writes subscrUnresolved, which getAdminUnresolved and getSpvUnresolved also write, so only
     * whichever of the three ran last is cancelled by onDetach.
     */
    @Override
    public void getUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError) {
        subscrUnresolved = QismoRestApi.getInstance()
                .checkUnresolved()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getAdminUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError) {
        subscrUnresolved = QismoRestApi.getInstance()
                .checkAdminUnresolved()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getSpvUnresolved(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError) {
        subscrUnresolved = QismoRestApi.getInstance()
                .checkSpvUnresolved()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void takeOverAgent(Action<UnresolvedResponse> onSuccess, Action<Throwable> onError) {
        subscrTakeOverAgent = QismoRestApi.getInstance()
                .takeOver()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getTakeOverEnable(Action<TakeOverEnable> onSuccess, Action<Throwable> onError) {
        subscrIsTakeOverEnable = QismoRestApi.getInstance()
                .getTakeOverEnable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * The page size is fixed at 15 and the account type comes from SessionManager; roomId,
     * cursorAfter and search are passed through unchanged.
     */
    @Override
    public void getOtherAgent(int roomId, String cursorAfter, String search, Action<AgentResponse> onSuccess, Action<Throwable> onError) {
        subscribeOtherAgent = QismoRestApi.getInstance()
                .getOtherAgent(roomId, SessionManager.getAccountType(), 15, cursorAfter, search)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Unlike getOtherAgent, the account type sent here is the "admin"/"agent" string from
     * getTypeAccount rather than SessionManager.getAccountType().
     */
    @Override
    public void assignToAgent(int roomId, int agentId, boolean replaceLatestAgent, Action<AddAgentResponse> onSuccess, Action<Throwable> onError) {
        subscribeAssignToAgent = QismoRestApi.getInstance()
                .assignToAgent(roomId, getTypeAccount(), agentId, replaceLatestAgent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    private String getTypeAccount() {
        // When isLoginNot(AGENT) is true this maps to "admin", and to "agent" otherwise. The string is
        // sent as the account type for the assign, template and broadcast requests.
        return SessionManager.isLoginNot(SessionManager.AGENT) ? "admin" : "agent";
    }

    /**
     * Stores its subscription in subscribeAssignToAgent, replacing any pending assignToAgent
     * handle.
     */
    @Override
    public void addAgent(int roomId, int agentId, Action<AddAgentResponse> onSuccess, Action<Throwable> onError) {
        subscribeAssignToAgent = QismoRestApi.getInstance()
                .addAgent(roomId, agentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * The map step unwraps the response down to its agents list, so onSuccess receives only that
     * list and none of the response's other fields.
     */
    @Override
    public void availableAgent(int roomId, int limit, int page, Action<List<AgentsItem>> onSuccess, Action<Throwable> onError) {
        subscribeAvailableAgents = QismoRestApi.getInstance()
                .availableAgents(SessionManager.getAccountType(), roomId, limit, page)
                .map(response -> response.getData().getAgents())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getAllAgent(int roomId, Action<List<AgentsItem>> onSuccess, Action<Throwable> onError) {
        // The same request as availableAgent, with limit and page left null.
        subscriptionGetAllAgent = QismoRestApi.getInstance()
                .availableAgents(SessionManager.getAccountType(), roomId, null, null)
                .map(response -> response.getData().getAgents())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void removeAgent(int roomId, int agentId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        subscribeRemoveAgent = QismoRestApi.getInstance()
                .removeAgent(roomId, agentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getAnalytics(String appCode, String type, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        subscribeAnalytics = QismoRestApi.getInstance()
                .getAnalytics(appCode, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Shares subscribeAnalytics with getAnalytics and getAgentAnalytics.
     */
    @Override
    public void getAnalyticsWaCredit(String appCode, String type, int waChannelId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        subscribeAnalytics = QismoRestApi.getInstance()
                .getAnalyticsWaCredit(appCode, type, waChannelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getAgentAnalytics(String appCode, String type, int agentId, String agentSdkEmail, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        // The arguments go to the API as appCode, agentId, agentSdkEmail, type, which differs
        // from this method's own parameter order.
        subscribeAnalytics = QismoRestApi.getInstance()
                .getAgentAnalytics(appCode, agentId, agentSdkEmail, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * page and limit are boxed Integers and are passed to the API as given, null included.
     */
    @Override
    public void getBroadcastHistory(int roomId, Integer page, Integer limit, Action<BroadcastHistoryResponse> onSuccess, Action<Throwable> onError) {
        subscriptionBrodcastHistory = QismoRestApi.getInstance()
                .getBrodcastHistory(roomId, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getListAgent(int limit, String search, int page, String cursorAfter, String scope, String userTypeScope, Action<AgentResponse> onSuccess, Action<Throwable> onError) {
        subscribeListAgent = QismoRestApi.getInstance()
                .getListAgents(SessionManager.getAccountType(), limit, search, page, cursorAfter, scope, userTypeScope)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Builds the request body, runs the call synchronously with execute(), and then hands the raw
     * Retrofit Response to handleHsm24. That method, not the final subscribe, reports success. The
     * final subscribe ignores its onNext and only routes errors from the earlier steps to onError.
     */
    @Override
    public void sendWaMessageTemplate24(int roomId, int templateDetailId, Action<JsonElement> onSuccess, Action<Throwable> onError) {
        subscriptionSendMessageTemplate24 = Observable.fromCallable(() -> {
                    JsonObject bodyHsm24 = new JsonObject();
                    // room_id is sent as a string, while template_detail_id is sent as a number.
                    bodyHsm24.addProperty("room_id", String.valueOf(roomId));
                    bodyHsm24.addProperty("template_detail_id", templateDetailId);
                    return bodyHsm24;
                })
                .flatMap(bodyHsm24 -> {
                    // execute() blocks, which is acceptable here because subscribeOn(io) moves
                    // this flatMap off the main thread. Only an IOException is turned into an
                    // error at this point. HTTP error statuses come back as a normal Response and
                    // are sorted out in handleHsm24.
                    try {
                        return Observable.just(QismoRestApi.getInstance()
                                .sendWaMessageTemplate24(getTypeAccount(), bodyHsm24)
                                .execute());
                    } catch (IOException e) {
                        return Observable.error(e);
                    }
                })
                .doOnNext(response -> handleHsm24(response, onSuccess, onError))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                }, onError::call);
    }

    /**
     * Starts its own subscription on a new thread and does not store it in any field. The callable
     * returns the body when the response is successful. Otherwise it returns a Response rebuilt
     * from the error body and the raw response. If errorBody() is null, requireNonNull throws, and
     * that exception reaches onError through the subscribe's error handler.
     */
    private void handleHsm24(Response<JsonElement> response, Action<JsonElement> onSuccess,
                             Action<Throwable> onError) {
        Observable.fromCallable(() -> {
                    if (response.isSuccessful()) return response.body();
                    else return Response.error(Objects.requireNonNull(response.errorBody()), response.raw());
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The callable's result is typed as Object, so the type test tells the two
                    // branches apart. A successful but empty body arrives as null and still goes
                    // to onSuccess, as a null JsonElement.
                    if (result == null || result instanceof JsonElement) {
                        onSuccess.call((JsonElement) result);
                    } else {
                        onError.call(new HttpException((Response<?>) result));
                    }
                }, onError::call);
    }

    @Override
    public void getWaMessageTemplate(int channelId, Action<MessageTemplate> onSuccess, Action<Throwable> onError) {
        subscriptionGetHsmTemplate = QismoRestApi.getInstance()
                .getWaMessageTemplate(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getConfigTicketing(Action<ConfigTicketing> onSuccess, Action<Throwable> onError) {
        subscriptionGetConfigTicketing = QismoRestApi.getInstance()
                .getConfigTicketing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Each contact id emitted by contactId flows through three steps: its customer properties are
     * fetched, the caller's ticketFormFunc turns them into a SubmitTicketing request, and the
     * request is posted. Because getObserveCustomerProperties replaces a failed fetch with an
     * empty result, a failed properties lookup still leads to a submission. Errors from
     * ticketFormFunc or the submit call reach onError.
     */
    @Override
    public void submitTicketing(Observable<Integer> contactId, Func1<CustomerProperties, Observable<SubmitTicketing>> ticketFormFunc, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        subscriptionSubmitTicketing = contactId
                .flatMap(this::getObserveCustomerProperties)
                .flatMap(ticketFormFunc)
                .flatMap(requestObject -> QismoRestApi.getInstance().submitTicketing(requestObject))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void bulkResolveWa(Action<BulkResolveWa> onSuccess, Action<Throwable> onError) {
        subscriptionBulkResolveWa = QismoRestApi.getInstance()
                .bulkResolveWa()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Fetches the job once, reports its first progress, and then starts the polling loop in
     * getResolveWaByIdWithRepeat. There is no observeOn here, so this first onProgress call and
     * the start of polling both run on the io thread, not the main thread.
     */
    @Override
    public void bulkResolveWaByIdWithRepeat(int jobId, BulkResolveWaListener listener, Action<Progress> onProgress, Action<BulkResolveWaById> onFinished, Action<Throwable> onError) {
        subscriptionBulkResolveWaById = QismoRestApi.getInstance()
                .bulkResolveWaById(jobId)
                .subscribeOn(Schedulers.io())
                .subscribe(bulkResolveWaById -> {
                    onProgress.call(bulkResolveWaById.getData().getProgress());
                    getResolveWaByIdWithRepeat(jobId, listener, onProgress, onFinished, onError);
                }, onError::call);
    }

    /**
     * Polls the job by resubscribing to getResolveWaById until a stop condition holds. The filter
     * lets through only the response seen after completed was set, and takeUntil ends the stream
     * on that same item, so onFinished fires once. onFinished is then scheduled on the UI thread
     * with a 3000 ms delay. onProgress runs inside doOnNext, before observeOn, so it is called off
     * the main thread on every poll.
     */
    private void getResolveWaByIdWithRepeat(int id, BulkResolveWaListener listener, Action<Progress> onProgress, Action<BulkResolveWaById> onFinished, Action<Throwable> onError) {
        // The lambdas below can only capture effectively final variables, and they may run on
        // different threads across polls, so the flag is kept in an AtomicReference instead of a
        // local boolean.
        final AtomicReference<Boolean> completed = new AtomicReference<>(false);

        // Poll the job until it finishes, has no status or is no longer tracked by the listener
        subscriptionGetResolveWaById = QismoRestApi.getInstance()
                .getResolveWaById(id)
                .doOnNext(bulkResolved -> {
                    Progress progress = bulkResolved.getData().getProgress();
                    onProgress.call(progress);
                    // For example, status "running" with id still in processListRunning() keeps
                    // polling. Status "finished", a null status, or id dropped from the listener's
                    // running list each set completed.
                    if (progress.getStatus() == null || progress.getStatus().equals("finished") || !listener.processListRunning().contains(id))
                        completed.set(true);
                })
                .repeatWhen(observable -> {
                    // The handler is called when the chain is subscribed, while completed is still
                    // false, so each resubscription waits 3 seconds after the previous response
                    // completes. The loop ends through takeUntil, which unsubscribes from the
                    // repeat.
                    if (completed.get()) return observable.takeWhile(aBoolean -> false);
                    else return observable.delay(3L, TimeUnit.SECONDS);
                })
                .filter(areFinished -> completed.get())
                .takeUntil(areFinished -> completed.get())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(areFinished -> PeldavikAndroidUtil.runOnUIThread(() -> onFinished.call(areFinished), 3000L),
                        onError::call);
    }

    /**
     * Shares subscriptionSingleResolveWaById with bulkResolveWaByIdAbort.
     */
    @Override
    public void getBulkResolveWaById(int jobId, Action<BulkResolveWaById> onSuccess, Action<Throwable> onError) {
        subscriptionSingleResolveWaById = QismoRestApi.getInstance()
                .getResolveWaById(jobId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void bulkResolveWaByIdAbort(int jobId, Action<BulkResolveWaById> onSuccess, Action<Throwable> onError) {
        subscriptionSingleResolveWaById = QismoRestApi.getInstance()
                .bulkResolveWaByIdAbort(jobId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public void getFeatures(boolean fromCloud, Action<Feature> onSuccess, Action<Throwable> onError) {
        // The local branch reads PeldavikConstant.FEATURE once, when this method is called. Every
        // delivered feature is written back to that static, so a later local call returns the last
        // value fetched.
        Observable<Feature> observable = fromCloud ? QismoRestApi.getInstance().getFeatures() : Observable.just(PeldavikConstant.FEATURE);
        // retry(3) resubscribes up to three times after an error, so the cloud request is made at
        // most four times before onError is called. The local branch emits a stored value and does
        // not fail in this step.
        subscriptionGetFeatures = observable
                .retry(3)
                .doOnNext(feature -> PeldavikConstant.FEATURE = feature)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Never emits an error from the properties request itself. Any failure is replaced with a
     * CustomerProperties whose data holds the contactId and an empty property list.
     */
    private Observable<CustomerProperties> getObserveCustomerProperties(int contactId) {
        return QismoRestApi.getInstance()
                .getCustomerProperties(contactId)
                .map(customerProperties -> {
                    // Copies contactId into the response data, so that the field is set in the
                    // same way on both the success path and the fallback path below.
                    customerProperties.getData().setContactId(contactId);
                    return customerProperties;
                })
                .onErrorReturn(throwable -> {
                    CustomerProperties customerProperties = new CustomerProperties();
                    Data data = new Data();
                    data.setContactId(contactId);
                    data.setCustomerProperties(new ArrayList<>());
                    customerProperties.setData(data);
                    return customerProperties;
                });
    }

    /**
     * Each emitted contact id triggers one properties fetch. The returned Subscription belongs to
     * the caller and is not cancelled by onDetach.
     */
    @Override
    public Subscription getCustomerProperties(Observable<Integer> contactId, Action<CustomerProperties> onSuccess, Action<Throwable> onError) {
        return contactId
                .flatMap(this::getObserveCustomerProperties)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public Subscription updateCustomerProperty(int contactId, JsonObject bodyProperties, Action<CustomerProperties> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .updateCustomerProperty(contactId, bodyProperties)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * The null checks skip any request that was never started. Requests made through methods that
     * return their Subscription are left to their callers to cancel.
     */
    @Override
    public void onDetach() {
        if (subscrUnresolved != null) subscrUnresolved.unsubscribe();
        if (subscrTakeOverAgent != null) subscrTakeOverAgent.unsubscribe();
        if (subscrIsTakeOverEnable != null) subscrIsTakeOverEnable.unsubscribe();
        if (subscribeOtherAgent != null) subscribeOtherAgent.unsubscribe();
        if (subscribeAssignToAgent != null) subscribeAssignToAgent.unsubscribe();
        if (subscribeAvailableAgents != null) subscribeAvailableAgents.unsubscribe();
        if (subscribeRemoveAgent != null) subscribeRemoveAgent.unsubscribe();
        if (subscribeAnalytics != null) subscribeAnalytics.unsubscribe();
        if (subscriptionBrodcastHistory != null) subscriptionBrodcastHistory.unsubscribe();
        if (subscribeListAgent != null) subscribeListAgent.unsubscribe();
        if (subscriptionSendMessageTemplate24 != null) subscriptionSendMessageTemplate24.unsubscribe();
        if (subscriptionGetHsmTemplate != null) subscriptionGetHsmTemplate.unsubscribe();
        if (subscriptionGetAllAgent != null) subscriptionGetAllAgent.unsubscribe();
        if (subscriptionGetConfigTicketing != null) subscriptionGetConfigTicketing.unsubscribe();
        if (subscriptionSubmitTicketing != null) subscriptionSubmitTicketing.unsubscribe();
        if (subscriptionBulkResolveWa != null) subscriptionBulkResolveWa.unsubscribe();
        if (subscriptionBulkResolveWaById != null) subscriptionBulkResolveWaById.unsubscribe();
        if (subscriptionGetResolveWaById != null) subscriptionGetResolveWaById.unsubscribe();
        if (subscriptionSingleResolveWaById != null) subscriptionSingleResolveWaById.unsubscribe();
        if (subscriptionGetFeatures != null) subscriptionGetFeatures.unsubscribe();
    }

    /**
     * The returned Subscription is not stored, so the caller must unsubscribe it. The same applies
     * to getCustomerInformation and getContactProperties below.
     */
    @Override
    public Subscription getContactConversation(int contactId, String status, String cursorAfter, Action<ContactConversation> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getContactConversation(contactId, status, cursorAfter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public Subscription getCustomerInformation(int contactId, Action<CustomerContactResult> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getContact(contactId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public Subscription getContactProperties(int contactId, Action<ContactProperties> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getProperties(contactId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * The comment list is split into single comments, filtered, and rebuilt by toList. A comment
     * is dropped if its type is SYSTEM_EVENT or its sender equals "system" in any letter case.
     * toList emits one list only after the upstream completes.
     */
    @Override
    public Subscription getContactConversationDetail(int contactId, int conversationId, String token, Long lastCommentId, Action<List<PeldavikComment>> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getContactConversationDetail(contactId, conversationId, token, lastCommentId)
                .flatMap(Observable::from)
                .filter(comment -> comment.getType() != PeldavikComment.Type.SYSTEM_EVENT
                        && !comment.getSender().equalsIgnoreCase("system"))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Serves the config from SharedPrefAppConfig unless forceRefresh is true. In that case the
     * callable yields null, and the config is fetched again from the server.
     */
    @Override
    public Subscription getConfig(boolean forceRefresh, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        return Observable.fromCallable(() -> forceRefresh ? null : SharedPrefAppConfig.getInstance().getConfig())
                .flatMap(config -> {
                    // A null config means either that forceRefresh was set or that nothing has
                    // been cached yet. Both cases take the network path.
                    if (config == null) {
                        // Only these keys are requested, so the cached config holds exactly the
                        // values the server returns for them.
                        String[] keys = {
                                "USER_HIDE_POPUP_ESTIMATION_INBOX",
                                "AGENT_CAN_ASSIGN_CHAT",
                                "AGENT_CAN_ADD_OTHER_AGENT",
                                "AGENT_CONTACT_ACCESS",
                                "HIDE_AGENT_TOGGLE_STATUS",
                                "HIDE_AGENT_INBOX_CUSTOMER_ID",
                                "AGENT_SEND_OUTBOUND_MESSAGE_INBOX",
                                "ENABLE_LEAVE_AGENT"
                        };
                        // The response is written to SharedPrefAppConfig before onSuccess runs, so
                        // the next non-forced call is served from that cache without a request.
                        return QismoRestApi.getInstance().getConfig(keys)
                                .doOnNext(responseConfig -> SharedPrefAppConfig.getInstance().setConfig(responseConfig));
                    }
                    return Observable.just(config);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Looks up channelId among the channels from getChannelFilter. The session request is made
     * only if that channel is active. A null channel list, or no channel with a matching id,
     * counts as active.
     */
    @Override
    public Subscription getWaSessionChat(String waUserId, int channelId, Action<WaSessions> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getChannelFilter()
                .map(waChannelsItems -> {
                    if (waChannelsItems.getData().getWaChannels() != null) {
                        for (WaChannelsItem channel : waChannelsItems.getData().getWaChannels()) {
                            // Null entries in the channel list are skipped. The first channel
                            // whose id matches decides the result.
                            if (channel != null && channel.getId() == channelId)
                                return channel.isIsActive();
                        }
                    }
                    return true;
                })
                .flatMap(isActive -> {
                    if (isActive)
                        return QismoRestApi.getInstance().getWaSessionChat(waUserId, channelId, true);
                    // For an inactive channel, no session request is made, and the caller receives
                    // a WaSessions built by setDefault(false).
                    return Observable.just(new WaSessions().setDefault(false));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    @Override
    public Subscription getWaCredits(int channelId, Action<WaCredits> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getWaCredits(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Decides whether the estimated charge is covered by free sessions or quota. If it is not, the
     * charge is priced against credits. The result is returned as the JSON object from
     * generateWaChargeDataResult.
     */
    @Override
    public Subscription getEstimationCharge(int roomId, Integer templateId, Action<JsonObject> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getEstimationCharge(roomId, templateId)
                .map(waEstimationCharge -> {
                    CurrentBalance currentBalance = waEstimationCharge.getData().getCurrentBalance();
                    EstimationCharge cost = waEstimationCharge.getData().getEstimationCharge();
                    String source = cost.getCreditSource();
                    boolean availability = false;
                    // The source is kept only when the balance of that same source covers the
                    // price. For example, source "free_sessions" with price 1 and free sessions 3
                    // returns source "free_sessions", price 1 and availability true.
                    if ((source.equals("free_sessions") && cost.getEstimationPrice() <= currentBalance.getFreeSession()) ||
                            (source.equals("quota") && cost.getEstimationPrice() <= currentBalance.getQuota())) {
                        availability = true;
                        return generateWaChargeDataResult(waEstimationCharge.getData().getPricingCategory(), source,
                                cost.getEstimationPrice(), availability);
                    }
                    // Not covered by free sessions or quota: charge against credits
                    float estimationPrice = getWaEstimationPrice(waEstimationCharge.getData().getPricingCategory(),
                            source, cost.getEstimationPrice());
                    // From here on, the reported source is always "credits". For example, source
                    // "quota" with price 2 and quota 1 fails the check above. With category
                    // "user_initiate" the price becomes 150, and with credits at 200, availability
                    // is true.
                    source = "credits";
                    if (estimationPrice <= currentBalance.getCredits()) availability = true;
                    return generateWaChargeDataResult(waEstimationCharge.getData().getPricingCategory(), source,
                            estimationPrice, availability);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * The keys written here (pricing_category, source, price, availability) are the fields that
     * onSuccess in getEstimationCharge receives.
     */
    private JsonObject generateWaChargeDataResult(String pricingCategory, String creditSource,
                                                  float estimationPrice, boolean availability) {
        JsonObject priceObject = new JsonObject();
        priceObject.addProperty("pricing_category", pricingCategory);
        priceObject.addProperty("source", creditSource);
        priceObject.addProperty("price", estimationPrice);
        priceObject.addProperty("availability", availability);
        return priceObject;
    }

    /**
     * When the source is not "credits", the server's price is replaced by 150 for "user_initiate"
     * or 450 for any other category. A "credits" source keeps the server's price.
     */
    private float getWaEstimationPrice(String pricingCategory, String source, float estimationPrice) {
        if (!source.equals("credits")) {
            return pricingCategory.equals("user_initiate") ? 150.0F : 450.0F;
        }
        return estimationPrice;
    }

    /**
     * Asks for a single template on page 1 only to read hsm_quota from the response data. The
     * template list itself is discarded.
     */
    @Override
    public Subscription getWaHsmQuota(int contactChannelId, String category, Action<Integer> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getWaBroadcastTemplate(null, 1, contactChannelId, 1, true,
                        getWaBroadcastCategory(category), getWaBroadcastButtonType(category))
                .map(hsmTemplate -> hsmTemplate.getData().getHsmQuota())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Reports paging values before the list is delivered. onTotalPage receives 0 when the page has
     * no templates, and the meta total page count otherwise. onNextPage receives min(page,
     * totalPage) + 1: page 2 of 5 gives 3, page 5 of 5 gives 6, and page 3 of 2 gives 3. Both
     * callbacks run in doOnNext, before observeOn, so they are called on the io thread.
     */
    @Override
    public Subscription getWaBroadcastTemplate(String query, String type, int page, int contactChannelId, int limit,
                                               Action<Integer> onTotalPage, Action<Integer> onNextPage,
                                               Action<List<HsmTemplatesItem>> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .getWaBroadcastTemplate(query, page, contactChannelId, limit, true,
                        getWaBroadcastCategory(type), getWaBroadcastButtonType(type))
                .doOnNext(template -> onTotalPage.call(template.getData().getHsmTemplates().size() == 0 ?
                        0 : template.getMeta().getTotalPage()))
                .doOnNext(template -> onNextPage.call(Math.min(
                        template.getMeta().getPage(), template.getMeta().getTotalPage()) + 1))
                .map(hsmTemplates -> hsmTemplates.getData().getHsmTemplates())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

    /**
     * Maps "Marketing (Opt-Out)" in any letter case to "marketing" and lowercases every other type
     * with Locale.US. For example, "UTILITY" becomes "utility".
     */
    private String getWaBroadcastCategory(String type) {
        if (type.equalsIgnoreCase("marketing (opt-out)")) type = "marketing";
        return type.toLowerCase(Locale.US);
    }

    /**
     * Only the opt-out marketing type sends a button type of "opt_out". Every other type sends
     * null.
     */
    private String getWaBroadcastButtonType(String type) {
        if (type.equalsIgnoreCase("marketing (opt-out)")) return "opt_out";
        else return null;
    }

    /**
     * Sends the "admin"/"agent" string from getTypeAccount together with the payload. The returned
     * Subscription is not kept, so onDetach does not cancel it.
     */
    @Override
    public Subscription sendWaBroadcast(RequestBroadcast payload, Action<JsonElement> onSuccess, Action<Throwable> onError) {
        return QismoRestApi.getInstance()
                .sendWaBroadcast(getTypeAccount(), payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::call, onError::call);
    }

}
