/*
 * Exposes the backend's REST endpoints to the app as Rx streams through one enum singleton. The
 * nested Api interface declares each endpoint for Retrofit. The public methods forward their
 * arguments to whichever Api instance the shared api field currently holds, sometimes fixing extra
 * parameters or mapping raw JSON into models. That field is set when the enum is first used and
 * replaced by login, loginMobile, loginEmailAdmin and loginEmailAgent, so every call made after
 * one of them goes through the client that login built. Each rebuild reads the base URL from
 * SharedPrefAppConfig again, so a changed base URL takes effect only after the next rebuild.
 */
package com.lordera.agent.data.datastore.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.addagent.AddAgentResponse;
import com.lordera.agent.data.model.apprating.AppRating;
import com.lordera.agent.data.model.appupdate.AppLatestUpdate;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.blokingwa.BlockingWa;
import com.lordera.agent.data.model.bot.BotResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWa;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWaById;
import com.lordera.agent.data.model.channel.Channels;
import com.lordera.agent.data.model.checkavailability.AvailabilityResponse;
import com.lordera.agent.data.model.contact.conversation.listbystatus.ContactConversation;
import com.lordera.agent.data.model.contact.customer.CustomerContactResult;
import com.lordera.agent.data.model.contact.roperties.ContactProperties;
import com.lordera.agent.data.model.customerroom.DataCustomerRoom;
import com.lordera.agent.data.model.eligible.Eligible;
import com.lordera.agent.data.model.feature.Feature;
import com.lordera.agent.data.model.filterchannel.FilterResponse;
import com.lordera.agent.data.model.handledbot.HandledByBotResponse;
import com.lordera.agent.data.model.messagetemplate.MessageTemplate;
import com.lordera.agent.data.model.otheragent.AgentResponse;
import com.lordera.agent.data.model.predefinedMessage.PredefinedIndexResponse;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.refreshToken.RefreshToken;
import com.lordera.agent.data.model.resolved.UnresolvedResponse;
import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.lordera.agent.data.model.takeover.TakeOverEnable;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.ticketing.config.ConfigTicketing;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.ticketing.submit.SubmitTicketing;
import com.lordera.agent.data.model.updateroom.UpdateResponse;
import com.lordera.agent.data.model.userinfo.UserPostResponse;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.data.model.wapricing.broadcast.data.WaBroadcastTemplate;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.estimationcharge.WaEstimationCharge;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.util.message.ConversationUtils;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.Single;

/**
 * An enum with one constant gives a single instance, created when the enum class is first
 * initialized and never again; getInstance simply returns it.
 */
public enum QismoRestApi {
    INSTANCE;

    /**
     * The current Retrofit proxy used by every delegating method. Only createApi and loginMobile
     * reassign it, and no other copy is kept, so a rebuild switches the client for all callers at
     * once.
     */
    private Api api;

    /**
     * Builds an authenticated client immediately, so SharedPrefAppConfig must already supply a
     * usable base URL when the enum is first touched.
     */
    QismoRestApi() {
        createApi(true);
    }

    public static QismoRestApi getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new builder on each call with no HTTP client set; callers add one before build.
     * Retrofit rejects a base URL that does not end in a slash, and the relative paths declared in
     * Api are appended after that final slash.
     */
    Retrofit.Builder getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(SharedPrefAppConfig.getInstance().getBaseUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
    }

    /**
     * Passes this instance and the auth flag to MultichannelInterceptor.createClientAuth, stores
     * the built proxy in the shared field and also returns it, which lets the login methods chain
     * an endpoint call straight onto the fresh client.
     */
    private Api createApi(boolean auth) {
        api = getRetrofit()
                .client(new MultichannelInterceptor().createClientAuth(this, auth))
                .build()
                .create(Api.class);
        return api;
    }

    /**
     * The only endpoint exposed as a Single, emitting one JsonObject or an error. The
     * show_all=true query is fixed inside the relative URL rather than passed as a parameter.
     */
    public Single<JsonObject> getContacts() {
        return api.getContacts();
    }

    /**
     * All five values travel as query parameters on a POST with no body. Retrofit leaves out a
     * query parameter whose value is null, so a null notes or lastCommentId is simply not sent.
     */
    public Observable<JsonObject> setResolveAsAdmin(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId) {
        return api.setResolveAsAdmin(isSendEmail, isSendNotes, lastCommentId, notes, roomId);
    }

    public Observable<JsonObject> setResolveAsAgent(boolean isSendEmail, boolean isSendNotes, String lastCommentId, String notes, String roomId) {
        return api.setResolveAsAgent(isSendEmail, isSendNotes, lastCommentId, notes, roomId);
    }

    /**
     * Rebuilds the client with auth set to true before posting app_id and qismo_key, so this
     * request and every later call use the new client.
     */
    public Observable<JsonObject> login(String appId, String qismoKey) {
        return createApi(true).login(appId, qismoKey);
    }

    /**
     * Builds its client through createClientNewAuth, keyed by longLiveToken, instead of through
     * createApi, and stores it in the shared field. All later calls keep using it until another
     * rebuild.
     */
    public Observable<LoginMobileModel> loginMobile(String nonce, String longLiveToken) {
        api = getRetrofit()
                .client(new MultichannelInterceptor().createClientNewAuth(longLiveToken))
                .build()
                .create(Api.class);
        return api.loginMobile(nonce);
    }

    public Observable<SetAvailablilityResponse> setAvailability(boolean isAvailable) {
        return api.setAvailability(isAvailable);
    }

    public Observable<Channels> getChannelFilter() {
        return api.getChannelFilter();
    }

    /**
     * Posts the caller's filter object unchanged as the JSON body and parses the reply into
     * FilterResponse.
     */
    public Observable<FilterResponse> setChatRoomFilter(JsonObject reqMessage) {
        return api.setChatRoomFilter(reqMessage);
    }

    /**
     * The room id fills a path segment of an endpoint that sits outside the api/ prefix; the
     * active flag goes as a query parameter.
     */
    public Observable<HandledByBotResponse> setActiveDeactiveBot(long room_id, boolean isActive) {
        return api.setActiveDeactiveBot(room_id, isActive);
    }

    public Observable<UserInfo> getUserInfo(Long roomId) {
        return api.getUserInfo(roomId);
    }

    public Observable<BotResponse> getBot() {
        return api.getBot();
    }

    /**
     * Sends the map as the JSON body of a POST to the same user_info path that getUserInfo reads
     * with GET.
     */
    public Observable<UserPostResponse> setUserProperties(Map<String, List<UserPropertiesItem>> map, Long roomId) {
        return api.setAdditionalInformation(map, roomId);
    }

    /**
     * Posts the given object unchanged to update_room_info, so the caller builds the whole body.
     */
    public Observable<UpdateResponse> setNotes(JsonObject jsonObject) {
        return api.getUpdate(jsonObject);
    }

    public Observable<AvailabilityResponse> checkAvailablity() {
        return api.checkAvailability();
    }

    /**
     * The agent, admin and spv counting endpoints all parse into UnresolvedResponse; takeOver
     * posts to the agent takeover endpoint and returns the same type.
     */
    public Observable<UnresolvedResponse> checkUnresolved() {
        return api.checkUnresolved();
    }

    public Observable<UnresolvedResponse> checkAdminUnresolved() {
        return api.checkAdminUnresolved();
    }

    public Observable<UnresolvedResponse> checkSpvUnresolved() {
        return api.checkSpvUnresolved();
    }

    public Observable<UnresolvedResponse> takeOver() {
        return api.takeOver();
    }

    public Observable<TakeOverEnable> getTakeOverEnable() {
        return api.getTakeOverEnable();
    }

    /**
     * The endpoint answers with raw JSON, which DataItemTags.parseItemTags turns into the model
     * inside map, so a parse exception reaches the subscriber as onError instead of being thrown
     * from this method.
     */
    public Observable<DataItemTags> createItemTag(Map<String, String> body) {
        return api.createdItemTag(body)
                .map(DataItemTags::parseItemTags);
    }

    /**
     * Same parsing as createItemTag, with the room id placed in the path.
     */
    public Observable<DataItemTags> addItemTags(int roomId, Map<String, String> body) {
        return api.addItemTags(roomId, body)
                .map(DataItemTags::parseItemTags);
    }

    public Observable<ItemTags> getOptionTags() {
        return api.getOptionTags();
    }

    /**
     * Reads a room's tags from the v2 path; addItemTags posts to that same path, while creation
     * and deletion use v1 paths.
     */
    public Observable<ItemTags> getItemTags(Long roomId) {
        return api.getItemTags(roomId);
    }

    /**
     * Turns the delete response into a String through ItemTags.parseResponseTags; the room id and
     * tag id are both path segments.
     */
    public Observable<String> deleteItemTags(long roomId, int id) {
        return api.deleteItemTags(roomId, id)
                .map(ItemTags::parseResponseTags);
    }

    public Observable<Template> getTemplate(String q, int limit) {
        return api.getTemplate(q, limit);
    }

    public Observable<DataCustomerRoom> getRoomById(long roomId) {
        return api.getRoomById(roomId);
    }

    /**
     * Retrofit rejects a null path value, so typeAccount must not be null here or in any other
     * method that fills a path segment.
     */
    public Observable<Profile> getProfile(String typeAccount) {
        return api.getProfile(typeAccount);
    }

    /**
     * Sends form fields. The three billing emails all go under the same billing_emails[] key in
     * argument order, and Retrofit drops any that is null, so one address plus two nulls sends a
     * single entry.
     */
    public Observable<JsonObject> updateProfile(String typeAccount, String name, String avatarUrl, String email, String address, String industry, String phone, String companyName, String billingEmail1, String billingEmail2, String billingEmail3) {
        return api.updateProfile(typeAccount, name, avatarUrl, email, address, industry, phone, companyName, billingEmail1, billingEmail2, billingEmail3);
    }

    public Observable<JsonObject> updatePassword(String typeAccount, String oldPassword, String newPassword) {
        return api.updatePassword(typeAccount, oldPassword, newPassword);
    }

    /**
     * Returns a plain Retrofit Call rather than an Observable, so nothing is sent until the caller
     * runs execute or enqueue, and that Call can be run only once.
     */
    public Call<JsonElement> sendWaMessageTemplate24(String typeAccess, JsonObject body) {
        return api.sendHsm24(typeAccess, body);
    }

    /**
     * Always asks for approved templates by fixing approved to true.
     */
    public Observable<MessageTemplate> getWaMessageTemplate(int channelId) {
        return api.getMessageTemplate(channelId, true);
    }

    /**
     * Sends the fixed value 1 as the type query parameter; getMobileAppReview sends the same value
     * as a path segment instead.
     */
    public Observable<AppLatestUpdate> getLatestUpdate() {
        return api.getLatestUpdate(1);
    }

    public Observable<AppRating> getMobileAppReview() {
        return api.getMobileAppReview(1);
    }

    /**
     * Callers pass roomId first, but Api.getOtherAgent takes typeAccess first; the arguments are
     * reordered here.
     */
    public Observable<AgentResponse> getOtherAgent(int roomId, String typeAccess, int limit, String cursorAfter, String search){
        return api.getOtherAgent(typeAccess, roomId, limit, cursorAfter, search);
    }

    /**
     * typeAccess picks the account segment of the path, and replaceLatestAgent is sent as
     * replace_latest_agent.
     */
    public Observable<AddAgentResponse> assignToAgent(int roomId, String typeAccess, int agentId, boolean replaceLatestAgent) {
        return api.assignToAgent(typeAccess, roomId, agentId, replaceLatestAgent);
    }

    /**
     * Unlike assignToAgent, the path is fixed to the agent role and no replace flag is sent.
     */
    public Observable<AddAgentResponse> addAgent(int roomId, int agentId) {
        return api.addAgent(roomId, agentId);
    }

    /**
     * Fixes is_available_in_room to true. A null limit or page is left out of the query.
     */
    public Observable<AgentResponse> availableAgents(String typeAccess, int roomId, Integer limit, Integer page) {
        return api.availableAgents(typeAccess, roomId, true, limit, page);
    }

    /**
     * Posts to the admin remove_agent path with both ids as query parameters and no body.
     */
    public Observable<JsonObject> removeAgent(int roomId, int agentId){
        return api.removeAgent(roomId, agentId);
    }

    public Observable<JsonObject> getAnalytics(String appCode, String type) {
        return api.getAnalytics(appCode, type);
    }

    public Observable<JsonObject> getAnalyticsWaCredit(String appCode, String type, int waChannelId) {
        return api.getAnalyticsWaCredit(appCode, type, waChannelId);
    }

    public Observable<JsonObject> getAgentAnalytics(String appCode, int agentId, String agentSdkEmail, String type) {
        return api.getAgentAnalytics(appCode, agentId, agentSdkEmail, type);
    }

    /**
     * limit must be non-null: it is unboxed to the int that Api.getListAgents takes, so null
     * throws NullPointerException before any request is made. A null searchChar, cursorAfter,
     * scope or extraUserTypeScope is simply omitted.
     */
    public Observable<AgentResponse> getListAgents(String typeAccess, Integer limit, String searchChar, int page, String cursorAfter, String scope, String extraUserTypeScope) {
        return api.getListAgents(typeAccess, limit, searchChar, page, cursorAfter, scope, extraUserTypeScope);
    }

    public Observable<PredefinedIndexResponse> getPredefinedIndex() {
        return api.getPredefinedIndex();
    }

    /**
     * page and limit are Integer, so either may be null and is then not sent.
     */
    public Observable<BroadcastHistoryResponse> getBrodcastHistory(int roomId, Integer page, Integer limit) {
        return api.getBrodcastHistory(roomId, page, limit);
    }

    public Observable<BlockingWa> blockingWa(String mode, String roomId, String source, String userId) {
        return api.blockingWa(mode, roomId, source, userId);
    }

    public Observable<CustomerProperties> getCustomerProperties(int id) {
        return api.getCustomerProperties(id);
    }

    /**
     * The JsonObject is sent as the request body unchanged, and the reply parses into the same
     * model that getCustomerProperties returns.
     */
    public Observable<CustomerProperties> updateCustomerProperty(int id, JsonObject customerProperties) {
        return api.updateCustomerProperty(id, customerProperties);
    }

    public Observable<ConfigTicketing> getConfigTicketing() {
        return api.getConfigTicketing();
    }

    public Observable<JsonObject> submitTicketing(SubmitTicketing submitTicketing) {
        return api.submitTicketing(submitTicketing);
    }

    public Observable<BulkResolveWa> bulkResolveWa() {
        return api.bulkResolveWa();
    }

    /**
     * Start, status and abort for one channel share the channel_id path and the BulkResolveWaById
     * model; starting and aborting are POSTs, reading status is a GET.
     */
    public Observable<BulkResolveWaById> bulkResolveWaById(int id) {
        return api.bulkResolveWaById(id);
    }

    public Observable<BulkResolveWaById> getResolveWaById(int id) {
        return api.getResolveWaById(id);
    }

    public Observable<BulkResolveWaById> bulkResolveWaByIdAbort(int id) {
        return api.bulkResolveWaByIdAbort(id);
    }

    public Observable<Feature> getFeatures() {
        return api.getFeatures();
    }

    public Observable<CustomerContactResult> getContact(int id) {
        return api.getContact(id);
    }

    public Observable<ContactProperties> getProperties(int id) {
        return api.getProperties(id);
    }

    /**
     * A null status or cursorAfter is left out of the query.
     */
    public Observable<ContactConversation> getContactConversation(int contactId, String status, String cursorAfter) {
        return api.getContactConversation(contactId, status, cursorAfter);
    }

    /**
     * The detail endpoint answers with raw JSON, which ConversationUtils.parsePeldavikComments turns
     * into comments. A parse failure reaches the subscriber as onError. A null commentId drops
     * last_comment_id from the query.
     */
    public Observable<List<PeldavikComment>> getContactConversationDetail(int id, int conversationId, String token, Long commentId) {
        return api.getContactConversationDetail(id, conversationId, token, commentId)
                .map(ConversationUtils::parsePeldavikComments);
    }

    /**
     * The response is unwrapped to data.configs, so a body of {"data":{"configs":{"x":1}}} emits
     * {"x":1}. A missing member makes get return null and the chain fail, which reaches the
     * subscriber as onError.
     */
    public Observable<JsonObject> getConfig(String[] configName) {
        return api.getConfig(configName)
                .map(data -> data.getAsJsonObject()
                        .get("data").getAsJsonObject()
                        .get("configs").getAsJsonObject());
    }

    /**
     * All three values travel as query parameters on a POST with no body; the two primitives are
     * always present.
     */
    public Observable<WaSessions> getWaSessionChat(String waUserId, int channelId, boolean isMultipleSession) {
        return api.getWaSessionChat(waUserId, channelId, isMultipleSession);
    }

    public Observable<WaCredits> getWaCredits(int channelId) {
        return api.getWaCredits(channelId);
    }

    /**
     * A null templateId drops hsm_template_id from the query.
     */
    public Observable<WaEstimationCharge> getEstimationCharge(int roomId, Integer templateId) {
        return api.getEstimationCharge(roomId, templateId);
    }

    /**
     * query is sent under the name parameter and perPage under limit.
     */
    public Observable<WaBroadcastTemplate> getWaBroadcastTemplate(String query, int page, int channelId, int perPage, boolean approved, String category, String buttonType) {
        return api.getWaBroadcastTemplate(query, page, channelId, perPage, approved, category, buttonType);
    }

    public Observable<JsonElement> sendWaBroadcast(String typeAccess, RequestBroadcast body) {
        return api.sendWaBroadcast(typeAccess, body);
    }

    /**
     * Rebuilds with auth set to false before posting the credentials; the unauthenticated client
     * then stays in place for every later call until another rebuild.
     */
    public Observable<JsonElement> loginEmailAdmin(String emailAuthAdmin, String password) {
        return createApi(false).loginEmailAdmin(emailAuthAdmin, password);
    }

    /**
     * Same rebuild as loginEmailAdmin; appId fills the path segment of the agent login URL.
     */
    public Observable<JsonElement> loginEmailAgent(String appId, String emailAuthAgent, String password) {
        return createApi(false).loginEmailAgent(appId, emailAuthAgent, password);
    }

    public Observable<Eligible> checkEligible(long roomId) {
        return api.checkEligible(roomId);
    }

    /**
     * Builds the JSON body here with room_id as a string and agent_id as a number, so roomId "42"
     * and agentId 7 give {"room_id":"42","agent_id":7}.
     */
    public Observable<JsonObject> leaveRoomAgent(String roomId, int agentId){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("room_id", roomId);
        jsonObject.addProperty("agent_id", agentId);
        return api.leaveRoomAgent(jsonObject);
    }

    /**
     * Retrofit turns these declarations into the proxy stored in api. Each return type picks the
     * adapter: Observable and Single go through RxJavaCallAdapterFactory, Call is returned as is,
     * and Gson converts bodies and responses.
     */
    protected interface Api {

        @GET("api/contacts?show_all=true")
        Single<JsonObject> getContacts();

        /**
         * Takes the same query parameters as setResolveAsAgent; only the admin or agent path
         * segment differs.
         */
        @POST("api/v1/admin/service/mark_as_resolved")
        Observable<JsonObject> setResolveAsAdmin(@Query("is_send_email") boolean isSendEmail,
                                                 @Query("is_send_notes") boolean isSendNotes,
                                                 @Query("last_comment_id") String lastCommentId,
                                                 @Query("notes") String notes,
                                                 @Query("room_id") String roomId);

        @POST("api/v1/agent/service/mark_as_resolved")
        Observable<JsonObject> setResolveAsAgent(@Query("is_send_email") boolean isSendEmail,
                                                 @Query("is_send_notes") boolean isSendNotes,
                                                 @Query("last_comment_id") String lastCommentId,
                                                 @Query("notes") String notes,
                                                 @Query("room_id") String roomId);

        @FormUrlEncoded
        @POST("api/v1/auth/get_token_by_qismo_key")
        Observable<JsonObject> login(@Field("app_id") String app_id,
                                     @Field("qismo_key") String qismo_key);

        @FormUrlEncoded
        @POST("api/v1/{appId}/agent_auth")
        Observable<JsonElement> loginEmailAgent(@Path("appId") String appId,
                                                @Field("email") String email,
                                                @Field("password") String password);

        @FormUrlEncoded
        @POST("api/v1/auth")
        Observable<JsonElement> loginEmailAdmin(@Field("email") String email,
                                                @Field("password") String password);

        /**
         * The long-lived token is not a parameter here; it reaches the request only through the
         * client that loginMobile builds with createClientNewAuth.
         */
        @POST("api/v2/auth/mobile_login")
        Observable<LoginMobileModel> loginMobile(@Query("nonce") String nonce);

        @POST("api/v1/set_availability")
        Observable<SetAvailablilityResponse> setAvailability(@Query("is_available") boolean is_available);

        @GET("api/v2/channels")
        Observable<Channels> getChannelFilter();

        @POST("api/v2/customer_rooms")
        Observable<FilterResponse> setChatRoomFilter(@Body JsonObject reqMessage);

        @POST("bot/{room_id}/activate")
        Observable<HandledByBotResponse> setActiveDeactiveBot(@Path("room_id") long room_id,
                                                              @Query("is_active") boolean isActive);

        @GET("api/v2/mobile_version/latest")
        Observable<AppLatestUpdate> getLatestUpdate(@Query("type") int androidType);

        @GET("api/v2/mobile_review/{type}")
        Observable<AppRating> getMobileAppReview(@Path("type") int androidType);

        @GET("api/v1/peldavik/room/{room_id}/user_info")
        Observable<UserInfo> getUserInfo(@Path("room_id") Long roomId);

        @GET("api/v1/app/bot")
        Observable<BotResponse> getBot();

        @POST("api/v1/peldavik/room/{room_id}/user_info")
        Observable<UserPostResponse> setAdditionalInformation(@Body Map<String, List<UserPropertiesItem>> map,
                                                              @Path("room_id") Long roomId);

        @POST("api/v1/update_room_info")
        Observable<UpdateResponse> getUpdate(@Body JsonObject jsonObject);

        @GET("api/v1/check_availability")
        Observable<AvailabilityResponse> checkAvailability();

        @GET("api/v2/agent/service/total_unserved")
        Observable<UnresolvedResponse> checkUnresolved();

        @GET("api/v1/admin/service/get_unresolved_count")
        Observable<UnresolvedResponse> checkAdminUnresolved();

        @GET("api/v2/spv/service/total_unserved")
        Observable<UnresolvedResponse> checkSpvUnresolved();

        @POST("api/v2/agent/service/takeover_unserved")
        Observable<UnresolvedResponse> takeOver();

        @GET("api/v1/app/config/agent_takeover")
        Observable<TakeOverEnable> getTakeOverEnable();

        /**
         * Returns raw JSON, which createItemTag parses.
         */
        @POST("api/v1/room_tag/create")
        Observable<JsonElement> createdItemTag(@Body Map<String, String> reqBody);

        @POST("api/v2/room_tags/{room_id}")
        Observable<JsonElement> addItemTags(@Path("room_id") int roomId, @Body Map<String, String> reqBodyTags);

        @GET("api/v1/tags")
        Observable<ItemTags> getOptionTags();

        @GET("api/v2/room_tags/{room_id}")
        Observable<ItemTags> getItemTags(@Path("room_id") Long roomId);

        @POST("api/v1/room_tag/{room_id}/{id}/delete")
        Observable<JsonElement> deleteItemTags(@Path("room_id") long roomId, @Path("id") int id);

        @GET("api/v1/chat_templates")
        Observable<Template> getTemplate(@Query("q") String query, @Query("limit") int limit);

        @GET("api/v2/customer_rooms/{room_id}")
        Observable<DataCustomerRoom> getRoomById(@Path("room_id") long roomId);

        @GET("api/v1/{typeAccount}/get_profile")
        Observable<Profile> getProfile(@Path("typeAccount") String typeAccount);

        @FormUrlEncoded
        @POST("api/v1/{typeAccount}/update_profile")
        Observable<JsonObject> updateProfile(@Path("typeAccount") String typeAccount,
                                             @Field("name") String name,
                                             @Field("avatar_url") String avatarUrl,
                                             @Field("email") String email,
                                             @Field("address") String address,
                                             @Field("industry") String industry,
                                             @Field("phone_number") String phoneNumber,
                                             @Field("company_name") String company_name,
                                             @Field("billing_emails[]") String billingEmail1,
                                             @Field("billing_emails[]") String billingEmail2,
                                             @Field("billing_emails[]") String billingEmail3);

        @FormUrlEncoded
        @POST("api/v1/{typeAccount}/change_password")
        Observable<JsonObject> updatePassword(@Path("typeAccount") String typeAccount,
                                              @Field("old_password") String oldPassword,
                                              @Field("new_password") String newPassword);

        @POST("api/v2/{account}/broadcast/send_hsm24")
        Call<JsonElement> sendHsm24(@Path("account") String account, @Body JsonObject reqBody);

        @GET("api/v2/admin/hsm_24")
        Observable<MessageTemplate> getMessageTemplate(@Query("channel_id") int channelId, @Query("approved") boolean approved);

        @GET("api/v2/{typeAccount}/service/other_agents")
        Observable<AgentResponse> getOtherAgent(@Path("typeAccount") String typeAccess, @Query("room_id") int roomId,
                                                @Query("limit") int limit, @Query("cursor_after") String cursorAfter, @Query("search") String search);

        @POST("api/v1/{typeAccount}/service/assign_agent")
        Observable<AddAgentResponse> assignToAgent(@Path("typeAccount") String typeAccess,
                                                   @Query("room_id") int roomId,
                                                   @Query("agent_id") int agentId,
                                                   @Query("replace_latest_agent") boolean isReplaceLatestAgent);

        @POST("api/v2/agent/service/add_agent")
        Observable<AddAgentResponse> addAgent(@Query("room_id") int roomId,
                                              @Query("agent_id") int agentId);

        @GET("api/v2/{typeAccount}/service/available_agents")
        Observable<AgentResponse> availableAgents(@Path("typeAccount") String typeAccess,
                                                  @Query("room_id") int roomId,
                                                  @Query("is_available_in_room") boolean isAvailableInRoom,
                                                  @Query("limit") Integer limit,
                                                  @Query("page") Integer page);

        @POST("api/v1/admin/service/remove_agent")
        Observable<JsonObject> removeAgent(@Query("room_id") int roomId, @Query("agent_id") int agentId);

        @POST("api/v2/agent/service/leave_agent")
        Observable<JsonObject> leaveRoomAgent(@Body JsonObject reqBody);

        @GET("api/v1/analytics")
        Observable<JsonObject> getAnalytics(@Query("app_code") String appCode, @Query("type") String type);

        @GET("api/v1/analytics")
        Observable<JsonObject> getAnalyticsWaCredit(@Query("app_code") String appCode, @Query("type") String type, @Query("wa_channel_id") int waChannelId);

        @GET("api/v1/agent_analytics")
        Observable<JsonObject> getAgentAnalytics(@Query("app_code") String appCode, @Query("agent_id") int agentId, @Query("agent_sdk_email") String agentSdkEmail, @Query("type") String type);

        @GET("api/v2/{type_account}/agents")
        Observable<AgentResponse> getListAgents(@Path("type_account") String typeAccess,
                                                    @Query("limit") int limit,
                                                    @Query("search") String searchChar,
                                                    @Query("page") int page,
                                                    @Query("cursor_after") String cursorAfter,
                                                    @Query("scope") String scope,
                                                    @Query("user_type_scope") String extraUserTypeScope);

        @GET("api/v1/pre_defined_text/index")
        Observable<PredefinedIndexResponse> getPredefinedIndex();

        @GET("api/v2/customer_rooms/{room_id}/broadcast_history")
        Observable<BroadcastHistoryResponse> getBrodcastHistory(@Path("room_id") int roomId,
                                                                @Query("page") Integer page,
                                                                @Query("limit") Integer limit);

        @POST("api/v2/admin/customer/{mode}")
        Observable<BlockingWa> blockingWa(@Path("mode") String mode,
                                          @Query("room_id") String roomId,
                                          @Query("source") String source,
                                          @Query("user_id") String userId);

        @GET("api/v2/customer/properties/{contact_id}")
        Observable<CustomerProperties> getCustomerProperties(@Path("contact_id") int id);

        @POST("api/v2/customer/properties/{contact_id}")
        Observable<CustomerProperties> updateCustomerProperty(@Path("contact_id") int id, @Body JsonObject reqBody);

        @GET("api/v2/app/config/ticketing")
        Observable<ConfigTicketing> getConfigTicketing();

        @POST("api/v2/ticketing/submit")
        Observable<JsonObject> submitTicketing(@Body SubmitTicketing submitTicketing);

        @GET("api/v2/admin/bulk_resolve/wa")
        Observable<BulkResolveWa> bulkResolveWa();

        @POST("api/v2/admin/bulk_resolve/wa/{channel_id}")
        Observable<BulkResolveWaById> bulkResolveWaById(@Path("channel_id") int id);

        @GET("api/v2/admin/bulk_resolve/wa/{channel_id}")
        Observable<BulkResolveWaById> getResolveWaById(@Path("channel_id") int id);

        @POST("api/v2/admin/bulk_resolve/wa/{channel_id}/abort")
        Observable<BulkResolveWaById> bulkResolveWaByIdAbort(@Path("channel_id") int id);

        @GET("api/v2/features")
        Observable<Feature> getFeatures();

        @GET("api/v2/contacts/{contact_id}")
        Observable<CustomerContactResult> getContact(@Path("contact_id") int id);

        @GET("api/v2/contacts/properties/{contact_id}")
        Observable<ContactProperties> getProperties(@Path("contact_id") int id);

        @GET("api/v2/contacts/{contact_id}/conversations")
        Observable<ContactConversation> getContactConversation(@Path("contact_id") int id,
                                                               @Query("status") String status,
                                                               @Query("cursor_after") String cursorAfter);

        @GET("api/v2/contacts/{contact_id}/conversations/{conversation_id}")
        Observable<JsonElement> getContactConversationDetail(@Path("contact_id") int id,
                                                              @Path("conversation_id") int conversationId,
                                                              @Query("token") String token,
                                                              @Query("last_comment_id") Long commentId);

        /**
         * Retrofit expands an array query value into one config_names[] pair per element.
         */
        @GET("api/v2/app/configs")
        Observable<JsonElement> getConfig(@Query("config_names[]") String[] configName);

        @POST("api/v2/wa_sessions/show")
        Observable<WaSessions> getWaSessionChat(@Query("wa_user_id") String waUserId,
                                                @Query("channel_id") int channelId,
                                                @Query("is_multiple_session") boolean isMultipleSession);

        @GET("api/v2/customer_rooms/credits/{channel_id}")
        Observable<WaCredits> getWaCredits(@Path("channel_id") int channelId);

        @GET("api/v2/customer_rooms/{customer_room_id}/estimation_charge")
        Observable<WaEstimationCharge> getEstimationCharge(@Path("customer_room_id") int customerRoomId,
                                                           @Query("hsm_template_id") Integer templateId);

        @GET("api/v3/hsm")
        Observable<WaBroadcastTemplate> getWaBroadcastTemplate(@Query("name") String query,
                                                               @Query("page") int page,
                                                               @Query("channel_id") int channelId,
                                                               @Query("limit") int limit,
                                                               @Query("approved") boolean approved,
                                                               @Query("category") String category,
                                                               @Query("button_type") String buttonType);

        @POST("api/v3/{account}/broadcast/client")
        Observable<JsonElement> sendWaBroadcast(@Path("account") String typeAccess,
                                                @Body RequestBroadcast body);

        @GET("api/v2/customer_rooms/{room_id}/check_eligible")
        Observable<Eligible> checkEligible(@Path("room_id") long roomId);

        /**
         * The Authorization and Peldavik-App-Id header values are arguments of this method and are
         * set on this request only.
         */
        @POST("api/v2/auth/refresh_token")
        Observable<RefreshToken> refreshToken(@Header("Authorization") String token, @Header("Peldavik-App-Id") String peldavikAppId);
    }

}
