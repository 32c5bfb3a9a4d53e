/*
 * Keeps the signed-in user's session in a private SharedPreferences file and wraps remote calls to
 * QismoRestApi and the PeldavikCore/PeldavikApi chat SDK. Most remote methods subscribe on the io
 * scheduler and deliver results on the Android main thread to the caller's Action callbacks. They
 * keep the Subscription in a field so onDetach can cancel it. Login writes the user JSON, account
 * id and token into preferences, and later calls read them back. For example, getProfile and
 * changePassword pick the admin or agent endpoint from the stored user type. App ids and the base
 * URL live in SharedPrefAppConfig instead, so logout's clear leaves them in place.
 */
package com.lordera.agent.data.repository.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lordera.agent.common.Action;
import com.lordera.agent.common.ActionJson;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.QismoRestApi;
import com.lordera.agent.data.model.User;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.appid.DataQismoAppIds;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.checkavailability.AvailabilityResponse;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.lordera.agent.data.model.updateroom.UpdateResponse;
import com.lordera.agent.data.model.userinfo.UserPostResponse;
import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikAccount;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserRepositoryImpl implements UserRepository {
    private Context context;
    /**
     * Private preference file named "users" that holds every session key this class reads and
     * writes; logout wipes all of it at once.
     */
    private SharedPreferences sharedPreferences;
    /**
     * With LOWER_CASE_WITH_UNDERSCORES, camel-case Java field names become lower-case underscored
     * JSON keys, so a field named avatarUrl would be stored as avatar_url.
     */
    private Gson gson;

    /**
     * Each field keeps the handle of the most recent call of one request, so calling the same
     * method again replaces the earlier handle without cancelling it.
     */
    private Subscription subscriptionLogin;
    private Subscription subscriptionUploadPhoto;

    private Subscription subscriptionSetAvailability;
    private Subscription subscriptionGetUserInfo;
    private Subscription subscriptionGetUserProperties;
    private Subscription subscriptionSetNotes;
    private Subscription subscriptionCheckAvailability;
    private Subscription subscribeGetProfile;
    private Subscription subscribeUpdateProfile;
    private Subscription subscribeChangePass;
    private Subscription subscriptionLoginMobile;

    public UserRepositoryImpl(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    @Override
    public void loginMobile(String nonce, String longLiveToken, Action<LoginMobileModel> loginMobileModelAction, Action<Throwable> errorAction) {

        // This chain has no observeOn, so the callbacks are not switched to the main thread here,
        // unlike the other wrappers in this class.
        subscriptionLoginMobile = QismoRestApi.getInstance().loginMobile(nonce, longLiveToken)
                .subscribeOn(Schedulers.io())
                .subscribe(loginMobileModelAction::call, errorAction::call);

    }

    @Override
    public void login(String identityToken, String appId, String qismoKey, ActionJson<JsonObject> jsonObjectAction, Action<Throwable> errorAction) {
        // Parsing runs in doOnNext on the io thread. A missing or differently typed field in the
        // "data" object throws there, and the error reaches errorAction instead of the success
        // callback.
        subscriptionLogin = QismoRestApi.getInstance().login(appId, qismoKey)
                .doOnNext(jsonObject -> {
                    JsonObject object = (JsonObject) jsonObject.get("data");
                    String Token = object.get("authentication_token").getAsString();
                    int id_user = object.get("id").getAsInt();
                    int typeUser = object.get("type").getAsInt();
                    boolean isAvailable = object.get("is_available").getAsBoolean();
                    String userEmail = object.get("email").getAsString();

                    // Id, name and avatar come from the stored user, while email, type and
                    // availability come from the response. If getLocalCurrentUser returns null,
                    // the getId call throws and the error goes to errorAction.
                    User user = new User();
                    user.setId(getLocalCurrentUser().getId());
                    user.setName(getLocalCurrentUser().getName());
                    user.setAvatarUrl(getLocalCurrentUser().getAvatarUrl());
                    user.setEmail(userEmail);
                    user.setType(typeUser);
                    user.setAvailable(isAvailable);
                    setCurrentUser(user);

                    // Both values are written with apply(), which updates the in-memory
                    // preferences at once. The success callback can therefore read them through
                    // getAccountId and getTokenSdk even if the disk write has not finished.
                    setAccountId(id_user);
                    setTokenSdk(Token);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> jsonObjectAction.callJsonObject(null), errorAction::call);
    }

    @Override
    public void getCurrentUser(Action<User> currentUserAction, Action<Throwable> errorAction) {
        // Reads the stored user on an io thread and delivers it on the main thread, so preference
        // parsing stays off the UI thread.
        getCurrentUserObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentUserAction::call, errorAction::call);
    }

    @Override
    public void logout() {
        // Clearing the whole file removes the user, tokens, app id, account id and user type.
        // Afterwards getUserType falls back to SessionManager.ADMIN and getAccountId to 0.
        PeldavikCore.clearUser();
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public void uploadPhoto(String filePath, PeldavikApi.ProgressListener progressListener, Action<User> currentUserAction, Action<Throwable> errorAction) {
        // The upload emits the file URI. The chain then updates the SDK user with the current name
        // and that URI as avatar, and maps the returned account to a User. The saved user carries
        // only id, name and avatar URL, and it replaces the stored JSON that login filled with
        // email, type and availability.
        subscriptionUploadPhoto = PeldavikApi.getInstance()
                .upload(new File(filePath), progressListener)
                .flatMap(uri -> PeldavikCore.updateUserAsObservable(getLocalCurrentUser().getName(), uri.toString()))
                .map(this::mapFromPeldavikAccount)
                .doOnNext(this::setCurrentUser)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentUserAction::call, errorAction::call);
    }

    @Override
    public void setUserStatus(boolean isAvailable, Action<SetAvailablilityResponse> setAvailablilityResponseAction, Action<Throwable> errorAction) {
        subscriptionSetAvailability = QismoRestApi.getInstance()
                .setAvailability(isAvailable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setAvailablilityResponseAction::call, errorAction::call);
    }

    private Observable<User> getCurrentUserObservable() {
        // Emits at most one user. An exception while reading or parsing preferences is passed to
        // onError instead of being thrown to the subscriber's caller.
        return Observable.create(subscriber -> {
            try {
                subscriber.onNext(getLocalCurrentUser());
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public User getLocalCurrentUser() {
        // Parses the JSON on every call, so each caller gets a fresh object and changes to it are
        // not stored until setCurrentUser is called.
        String json = sharedPreferences.getString("current_user", "");
        return gson.fromJson(json, User.class);
    }

    @Override
    public void setCurrentUser(User user) {
        // Replaces the whole stored user, so any field left null on the argument is lost from
        // preferences.
        String json = gson.toJson(user);
        sharedPreferences.edit().putString("current_user", json).apply();
    }

    @Override
    public DataQismoAppIds getAllAppIdsUser() {

        // App ids are kept outside this class's preference file, so they survive logout.
        SharedPrefAppConfig sharedPrefAppConfig = SharedPrefAppConfig.getInstance();
        return sharedPrefAppConfig.getQismoAppIds();
    }

    @Override
    public String getAppIdUser() {
        return sharedPreferences.getString("app_id_user", "");
    }

    @Override
    public void setAppIdUser(String appId) {
        // Writes the id into this file and also hands it to SharedPrefAppConfig, so the value
        // survives logout in the shared config.
        sharedPreferences.edit().putString("app_id_user", appId).apply();
        SharedPrefAppConfig sharedPrefAppConfig = SharedPrefAppConfig.getInstance();
        sharedPrefAppConfig.setQismoAppIds(appId);
    }

    @Override
    public String getTokenSdk() {
        // The key name differs from the getter name: getTokenSdk reads token_qismo, which only
        // login writes, while getTokenQismo reads token_account_qismo.
        return sharedPreferences.getString("token_qismo", "");
    }

    private void setTokenSdk(String token) {

        sharedPreferences.edit().putString("token_qismo", token).apply();

    }

    @Override
    public String getTokenQismo() {
        return sharedPreferences.getString("token_account_qismo", "");
    }

    @Override
    public void setTokenQismo(String token) {
        sharedPreferences.edit().putString("token_account_qismo", token).apply();
    }

    @Override
    public int getUserType() {
        // Before any type is stored, or after logout, this returns ADMIN, so getProfile then asks
        // for the admin profile.
        return sharedPreferences.getInt("user_type", SessionManager.ADMIN);
    }

    @Override
    public void setUserType(int userType) {
        sharedPreferences.edit().putInt("user_type", userType).apply();
    }

    @Override
    public String getLongLiveToken() {
        return sharedPreferences.getString("long_live_token", "");
    }

    @Override
    public void setLongLiveToken(String longLiveToken) {
        sharedPreferences.edit().putString("long_live_token", longLiveToken).apply();
    }

    @Override
    public void getProfile(Action<Boolean> onUserTypeChanged, Action<Profile> profileAction, Action<Throwable> errorAction) {

        // The stored type decides which profile is fetched. For example, if ADMIN is stored but
        // the server's profile reports the agent type, the comparison below fails and only
        // onUserTypeChanged(true) fires.
        int userType = getUserType();

        Observable<Profile> profileObs;

        if (userType == SessionManager.ADMIN) { // admin

            profileObs = QismoRestApi.getInstance().getProfile("admin");

        } else { // agent

            profileObs = QismoRestApi.getInstance().getProfile("agent");

        }

        // The profile callbacks run on the main thread, so onUserTypeChanged and profileAction can touch
        // the UI directly.
        subscribeGetProfile = profileObs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile -> {

                    int type = profile.getDataProfile().getType();

                    // If the server reports a different type than the stored one, only onUserTypeChanged is
                    // called. The session is not updated and profileAction is not called.
                    if (userType != type) {

                        onUserTypeChanged.call(true);

                    } else {
                        // Runs only when the stored type and the server's type match, passing that
                        // confirmed type to the session.
                        SessionManager.setLogin(type);
                        profileAction.call(profile);
                    }

                }, errorAction::call);

    }

    @Override
    public void updateProfile(String typeAccount, String name, String avatarUrl, String email, String address,
                              String industry, String phoneNumber, String companyName, String billingEmail1, String billingEmail2, String billingEmail3,
                              Action<JsonObject> updateProfileAction, Action<Throwable> errorAction) {

        // Passes every field to the API unchanged; no value is checked or stored locally.
        subscribeUpdateProfile = QismoRestApi.getInstance().updateProfile(typeAccount, name, avatarUrl, email, address,
                industry, phoneNumber, companyName, billingEmail1, billingEmail2, billingEmail3)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(updateProfileAction::call, errorAction::call);
    }

    @Override
    public void changePassword(String old_password, String new_password, String retype_new_password, Action<JsonObject> changePasswordAction, Action<Throwable> errorAction) {

        // Only AGENT maps to "agent" here, and every other value maps to "admin". getProfile uses
        // the reverse test, so a type that is neither ADMIN nor AGENT fetches the agent profile
        // but changes the admin password.
        int userType = getUserType();

        String userTypeString;

        if (userType == SessionManager.AGENT) {
            //agent

            userTypeString = "agent";

        } else {
            // 1 admin
            userTypeString = "admin";

        }

        // Only the old and new passwords are sent; retype_new_password is not passed to the API.
        subscribeChangePass = QismoRestApi.getInstance().updatePassword(userTypeString, old_password, new_password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(changePasswordAction::call, errorAction::call);

    }

    @Override
    public void setQismoBaseUrl(String baseUrl) {
        // The base URL is kept in SharedPrefAppConfig, so logout does not reset it.
        SharedPrefAppConfig sharedPrefAppConfig = SharedPrefAppConfig.getInstance();

        sharedPrefAppConfig.setBaseUrl(baseUrl);
    }

    @Override
    public String getQismoBaseUrl() {

        SharedPrefAppConfig sharedPrefAppConfig = SharedPrefAppConfig.getInstance();
        return sharedPrefAppConfig.getBaseUrl();
    }

    @Override
    public String getSdkEmail() {
        // Reads the email from the chat SDK's current account, not from the stored User.
        return PeldavikCore.getPeldavikAccount().getEmail();
    }

    @Override
    public Observable<UserInfo> getUserInfo(Long roomId) {
        // Returns the raw observable with no schedulers, so the subscriber chooses the threads.
        return QismoRestApi.getInstance().getUserInfo(roomId);
    }

    @Override
    public void getUserInfo(Long roomId, Action<UserInfo> getUserInfo, Action<Throwable> errorAction) {
        // Delegates to the overload above and adds the io and main-thread scheduling.
        subscriptionGetUserInfo = getUserInfo(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getUserInfo::call, errorAction::call);
    }


    @Override
    public void setUserProperties(Map<String, List<UserPropertiesItem>> properties, Long roomId,
                                  Action<UserPostResponse> getUserPropertiesAction, Action<Throwable> errorAction) {

        // The handle is kept in subscriptionGetUserProperties, so onDetach cancels this request
        // through that field.
        subscriptionGetUserProperties = QismoRestApi.getInstance().setUserProperties(properties, roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getUserPropertiesAction::call, errorAction::call);


    }

    @Override
    public void setNotes(JsonObject jsonObject, Action<UpdateResponse> updateResponseAction, Action<Throwable> errorAction) {
        // The JSON body is passed to the API as given, without being read or changed here.
        subscriptionSetNotes = QismoRestApi.getInstance().setNotes(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updateResponseAction::call, errorAction::call);

    }

    @Override
    public void checkAvailability(Action<AvailabilityResponse> availabilityResponseAction, Action<Throwable> errorAction) {
        // Same pattern as setUserStatus: work on io, callbacks on the main thread, handle kept for
        // onDetach.
        subscriptionCheckAvailability = QismoRestApi.getInstance().checkAvailablity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(availabilityResponseAction::call, errorAction::call);
    }

    @Override
    public boolean checkUserlogin() {
        // Only checks whether a stored user parses to a non-null object; the tokens and account id
        // are not consulted.
        User user = getLocalCurrentUser();
        if (user == null) {
            return false;
        }
        return true;
    }

    @Override
    public int getAccountId() {
        // Returns 0 when login has not stored an id, or after logout has cleared it.
        return sharedPreferences.getInt("account_id", 0);
    }

    @Override
    public void setAccountId(int accountId) {
        sharedPreferences.edit().putInt("account_id", accountId).apply();

    }

    private Observable<List<User>> getUsersObservable() {
        // Expects results.users to be an array. Each element becomes a User whose id is its email,
        // and the current user is dropped using User.equals. toList then emits one list, and
        // getLocalCurrentUser is re-read for every element.
        return QismoRestApi.getInstance().getContacts().toObservable()
                .flatMap(jsonObject -> Observable.from(jsonObject.get("results").getAsJsonObject().get("users").getAsJsonArray()))
                .map(j -> {
                    User user = new User();
                    user.setId(j.getAsJsonObject().get("email").getAsString());
                    user.setName(j.getAsJsonObject().get("name").getAsString());
                    user.setAvatarUrl(j.getAsJsonObject().get("avatar_url").getAsString());
                    return user;
                })
                .filter(user -> !user.equals(getLocalCurrentUser()))
                .toList();
    }

    private User mapFromPeldavikAccount(PeldavikAccount peldavikAccount) {
        // The SDK email becomes the User id, matching how getUsersObservable builds contacts, so
        // both kinds of User compare the same way.
        User user = new User();
        user.setId(peldavikAccount.getEmail());
        user.setName(peldavikAccount.getUsername());
        user.setAvatarUrl(peldavikAccount.getAvatar());
        return user;
    }

    private void saveLocalUsers(List<User> users) {
        // The list is stored under the key "users" inside the preference file that has the same
        // name.
        sharedPreferences.edit().putString("users", gson.toJson(users)).apply();
    }

    private List<User> getLocalUsers() {
        String json = sharedPreferences.getString("users", "");
        // The anonymous TypeToken subclass keeps the generic List<User> type, so Gson builds User
        // elements instead of maps.
        Type listType = new TypeToken<List<User>>() {
        }.getType();

        List<User> users = gson.fromJson(json, listType);
        // Callers always get a list: a null parse result becomes an empty ArrayList.
        if (users == null) {
            return new ArrayList<>();
        } else {
            return users;
        }
    }

    @Override
    public Subscription loginEmail(String inputAppID, String inputEmail, String inputPassword, Action<JsonObject> jsonObjectAction, Action<Throwable> errorAction) {

        Observable<JsonElement> observable;

        // A null or empty app id selects the admin login; any other value logs in as an agent of
        // that app.
        if (inputAppID == null || inputAppID.isEmpty()) {
            observable = QismoRestApi.getInstance().loginEmailAdmin(inputEmail, inputPassword);
        } else {
            observable = QismoRestApi.getInstance().loginEmailAgent(inputAppID, inputEmail, inputPassword);
        }

        // Unwraps the "data" object before it reaches the callback. The Subscription is returned
        // instead of kept in a field, so the caller owns its cancellation and onDetach does not
        // touch it.
        return observable
                .flatMap(jsonElement -> Observable.just(jsonElement.getAsJsonObject().get("data").getAsJsonObject()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObjectAction::call, errorAction::call);

    }

    @Override
    public void onDetach() {

        // The null checks cover requests that were never started, because each field stays null
        // until its method first runs.
        if (subscriptionLogin != null) {
            subscriptionLogin.unsubscribe();
        }
        if (subscriptionUploadPhoto != null) {
            subscriptionUploadPhoto.unsubscribe();
        }
        if (subscriptionSetAvailability != null) {
            subscriptionSetAvailability.unsubscribe();
        }
        if (subscriptionGetUserInfo != null) {
            subscriptionGetUserInfo.unsubscribe();
        }
        if (subscriptionGetUserProperties != null) {
            subscriptionGetUserProperties.unsubscribe();
        }
        if (subscriptionSetNotes != null) {
            subscriptionSetNotes.unsubscribe();
        }
        if (subscriptionCheckAvailability != null) {
            subscriptionCheckAvailability.unsubscribe();
        }
        if (subscribeGetProfile != null) {
            subscribeGetProfile.unsubscribe();
        }
        if (subscribeUpdateProfile != null) {
            subscribeUpdateProfile.unsubscribe();
        }
        if (subscribeChangePass != null) {
            subscribeChangePass.unsubscribe();
        }

    }

}
