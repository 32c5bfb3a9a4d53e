/*
 * Declares user and session operations. It has three sign-in calls (login with an identity token,
 * loginEmail and loginMobile), plus profile and password changes, photo upload, availability,
 * notes and user properties. It also has synchronous getters and setters for locally held values
 * such as the current user, tokens, base URL, app id, user type and account id. Remote calls
 * answer through Action callbacks; loginEmail alone returns a Subscription, and getUserInfo also
 * has an Observable overload.
 */
package com.lordera.agent.data.repository;

import com.google.gson.JsonObject;
import com.lordera.agent.common.Action;
import com.lordera.agent.common.ActionJson;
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
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;

public interface UserRepository {

    /**
     * onSuccess is an ActionJson rather than the Action used elsewhere in this interface.
     */
    void login(String identityToken, String appId, String qismoKey, ActionJson<JsonObject> onSuccess, Action<Throwable> onError);

    Subscription loginEmail(String appId, String email, String password, Action<JsonObject> onSuccess, Action<Throwable> onError);

    void getCurrentUser(Action<User> onSuccess, Action<Throwable> onError);

    /**
     * onUserTypeChanged is called with true, instead of onSuccess, when the fetched profile's type
     * differs from the stored user type.
     */
    void getProfile(Action<Boolean> onUserTypeChanged, Action<Profile> onSuccess, Action<Throwable> onError);

    void changePassword(String oldPassword, String newPassword, String confirmPassword, Action<JsonObject> onSuccess, Action<Throwable> onError);

    /**
     * Takes every profile field as a separate String in this fixed order, including three billing
     * emails.
     */
    void updateProfile(String typeAccount, String name, String avatarUrl, String email, String address, String industry, String phoneNumber, String companyName, String billingEmail1, String billingEmail2, String billingEmail3, Action<JsonObject> onSuccess, Action<Throwable> onError);

    void loginMobile(String nonce, String longLiveToken, Action<LoginMobileModel> onSuccess, Action<Throwable> onError);

    boolean checkUserlogin();

    void logout();

    void setCurrentUser(User user);

    User getLocalCurrentUser();

    public void onDetach();

    /**
     * Reports through a PeldavikApi.ProgressListener as well as the success and error callbacks.
     */
    void uploadPhoto(String path, PeldavikApi.ProgressListener listener, Action<User> onSuccess, Action<Throwable> onError);

    String getTokenQismo();

    void setTokenQismo(String tokenQismo);

    String getQismoBaseUrl();

    void setQismoBaseUrl(String qismoBaseUrl);

    void setAppIdUser(String appId);

    String getAppIdUser();

    /**
     * Returns all app ids held for the user, unlike getAppIdUser, which returns one string.
     */
    DataQismoAppIds getAllAppIdsUser();

    int getUserType();

    void setUserType(int userType);

    void setNotes(JsonObject body, Action<UpdateResponse> onSuccess, Action<Throwable> onError);

    String getTokenSdk();

    int getAccountId();

    void setAccountId(int accountId);

    void checkAvailability(Action<AvailabilityResponse> onSuccess, Action<Throwable> onError);

    /**
     * isAvailable is the status to set; the reply arrives as a SetAvailablilityResponse.
     */
    void setUserStatus(boolean isAvailable, Action<SetAvailablilityResponse> onSuccess, Action<Throwable> onError);

    String getSdkEmail();

    String getLongLiveToken();

    void setLongLiveToken(String longLiveToken);

    /**
     * fieldsItem maps each key to a list of property items; roomId is a boxed Long.
     */
    void setUserProperties(Map<String, List<UserPropertiesItem>> fieldsItem, Long roomId, Action<UserPostResponse> onSuccess, Action<Throwable> onError);

    void getUserInfo(Long roomId, Action<UserInfo> onSuccess, Action<Throwable> onError);

    /**
     * Observable form of the callback getUserInfo above, for chaining.
     */
    Observable<UserInfo> getUserInfo(Long roomId);
}
