/*
 * Drives agent login for the chat SDK and acts as the presenter's view through the
 * ChatLoginPresenter callbacks. Either setLoginMobile, which gets tokens from a login request, or
 * setUserLogin, which takes them ready-made from a barcode request, stores appId, identityToken
 * and qismoKey. Both paths hand the tokens and the user type to the presenter. The overridden
 * callbacks store the account, call presenter.login, save the current user locally and set
 * availability. They report progress through the ChatCheckLogin supplied by checkLogin.
 */
package com.lordera.agent.handler;

import android.content.Context;
import android.widget.Toast;

import com.lordera.agent.data.datastore.local.SharedDataLocal;
import com.lordera.agent.data.model.User;
import com.lordera.agent.data.model.auth.LoginBarcodeRequest;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.presenter.ChatLoginPresenter;
import com.lordera.agent.presenter.impl.ChatLoginPresenterImpl;
import com.lordera.agent.util.ChatCheckLogin;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikAccount;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

public class LoginHandler implements ChatLoginPresenter {
    private Context context;
    private ChatLoginPresenterImpl presenter;
    private ChatCheckLogin checkLogin;
    private UserRepository userRepository;
    /**
     * Kept between the login call and onSuccess, which passes them to presenter.login.
     */
    private String appId, identityToken, qismoKey;

    private LoginHandler(Context context, UserRepository userRepository) {
        this.context = context;
        this.userRepository = userRepository;
        presenter = new ChatLoginPresenterImpl(this, userRepository);
    }

    /**
     * Only way to construct an instance; the presenter is created bound to this handler.
     */
    public static LoginHandler init(Context context, UserRepository userRepository) {
        return new LoginHandler(context, userRepository);
    }

    /**
     * Writes straight to the repository. The appId field read by onSuccess is set only by the two
     * login methods.
     */
    public void setAppId(String appId) {
        userRepository.setAppIdUser(appId);
    }

    public void setLoginMobile(LoginMobileRequest loginMobile) {
        appId = loginMobile.getAppId();
        presenter.setQismoBaseUrl(loginMobile.getQismoUrl());
        // checkLogin::onErrorLoginMobile is bound when this line runs, so checkLogin(...) must
        // have been called first or a NullPointerException is thrown here.
        presenter.loginMobile(loginMobile, onSuccess -> {
            LoginMobileModel.Data data = onSuccess.getData();
            // The callback keeps the request's appId and takes the tokens from the server's
            // response.
            appId = loginMobile.getAppId();
            identityToken = data.getIdentityToken();
            qismoKey = data.getQismoKey();
            presenter.setTokenQismo(data.getQismoToken());
            presenter.setUserType(data.getUserType().toString());
            presenter.setLongLiveToken(loginMobile.getLongLiveId());
            presenter.setUser(data.getIdentityToken());
        }, checkLogin::onErrorLoginMobile);
    }

    public void setUserLogin(LoginBarcodeRequest loginBarcode) {
        appId = loginBarcode.getAppId();
        identityToken = loginBarcode.getIdentityToken();
        qismoKey = loginBarcode.getQismoKey();
        presenter.setQismoBaseUrl(loginBarcode.getQismoUrl());
        presenter.setTokenQismo(loginBarcode.getQismoToken());
        presenter.setUserType(loginBarcode.getUserType());
        presenter.setLongLiveToken(loginBarcode.getLongLiveToken());
        presenter.setUser(loginBarcode.getIdentityToken());
    }

    /**
     * Must be called before setLoginMobile and before any callback below runs, since they all call
     * this listener.
     */
    public void checkLogin(ChatCheckLogin checkLogin) {
        this.checkLogin = checkLogin;
    }

    @Override
    public void onSuccess(PeldavikAccount account) {
        // The user is stored first: the answer to login() carries it over. Uses the values stored
        // by whichever login path ran last.
        mapFromPeldavikAccount(account);
        presenter.login(appId, identityToken, qismoKey);
        checkLogin.isLogin(true);
    }

    /**
     * Maps the SDK account to the app's User, using the email as the id.
     */
    private void mapFromPeldavikAccount(PeldavikAccount account){
        User user = new User();
        user.setId(account.getEmail());
        user.setName(account.getUsername());
        user.setAvatarUrl(account.getAvatar());
        userRepository.setCurrentUser(user);
    }

    @Override
    public void showHomePage() {
        // On success the user is also saved to local shared data and its availability is sent to
        // the presenter. A failure takes the same path as a failed login.
        userRepository.getCurrentUser(onSuccess -> {
            SharedDataLocal shared = new SharedDataLocal(context);
            shared.setUser(onSuccess);
            presenter.setUserStatus(onSuccess.getAvailable());
        }, onError -> showErrorMessage(onError.getMessage()));
    }

    @Override
    public void showErrorMessage(String message) {
        // Resets the login state and clears both the repository and the PeldavikCore user. The toast
        // is posted to the UI thread because this can run from a background callback; the
        // application context keeps it from holding an Activity.
        checkLogin.isLogin(false);
        userRepository.logout();
        PeldavikCore.clearUser();
        PeldavikAndroidUtil.runOnUIThread(() ->
                Toast.makeText(context.getApplicationContext(), "Login Failed, " + message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void setAvailableStatus(SetAvailablilityResponse response) {
        // Only an agent-type response sets the first-open flag; the page is shown for every
        // response.
        if (response.getData().getType() == SessionManager.AGENT) {
            SessionManager.setIsFirstOpen(true);
        }
        checkLogin.showPage();
    }

    public boolean checkUserLogin() {
        return userRepository.checkUserlogin();
    }
}
