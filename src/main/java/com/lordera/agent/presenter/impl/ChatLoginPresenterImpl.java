/*
 * Drives agent login. It signs the user into the Peldavik chat SDK, logs in through the mobile
 * flow or with an identity token, and stores tokens, base URL, user type and availability through
 * UserRepository. Outcomes go to the ChatLoginPresenter given to the constructor, or, in
 * loginMobile, to Action callbacks supplied by the caller.
 * MultichannelInterceptor.initializeComponent receives the repository before each repository login
 * call; in loginMobile this happens only after the long-live token and app id are saved. The class
 * does not implement ChatLoginPresenter; it holds one as its view.
 */
package com.lordera.agent.presenter.impl;

import android.util.Log;

import com.lordera.agent.common.Action;
import com.lordera.agent.data.datastore.remote.MultichannelInterceptor;
import com.lordera.agent.data.model.auth.LoginMobileModel;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.presenter.ChatLoginPresenter;
import com.lordera.agent.util.SessionManager;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikAccount;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatLoginPresenterImpl {
    private ChatLoginPresenter view;
    private UserRepository userRepository;

    public ChatLoginPresenterImpl(ChatLoginPresenter view, UserRepository userRepository) {
        this.view = view;
        this.userRepository = userRepository;
    }

    /**
     * Completes SDK user setup with the identity token. Success forwards the PeldavikAccount to
     * the view. Failure logs the throwable's message and forwards it to the view, and that message
     * may be null.
     */
    public void setUser(String token) {
        PeldavikCore.setUserWithIdentityToken(token, new PeldavikCore.SetUserListener() {
            @Override
            public void onSuccess(PeldavikAccount peldavikAccount) {
                view.onSuccess(peldavikAccount);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(getClass().getSimpleName(), throwable.getMessage());
                view.showErrorMessage(throwable.getMessage());
            }
        });
    }

    /**
     * Fetches a JWT nonce on the io scheduler and continues on the Android main thread. If the
     * nonce fetch fails, the error goes straight to onError and nothing is stored.
     */
    public void loginMobile(LoginMobileRequest loginMobileRequest,
                            Action<LoginMobileModel> onSuccess,
                            Action<Throwable> onError) {

        PeldavikApi.getInstance().getJWTNonce()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(peldavikNonce -> {
                    // The long-live token and app id are written, and the interceptor is
                    // initialized, before the repository login, so both are in place when that
                    // login starts.
                    userRepository.setLongLiveToken(loginMobileRequest.getLongLiveId());
                    userRepository.setAppIdUser(loginMobileRequest.getAppId());
                    MultichannelInterceptor.initializeComponent(userRepository);
                    userRepository.loginMobile(peldavikNonce.getNonce(),
                            loginMobileRequest.getLongLiveId(), onSuccess, onError);
                }, onError::call);
    }

    public void login(String appId, String identityToken, String qismoKey) {
        MultichannelInterceptor.initializeComponent(userRepository);
        // The repository takes the identity token before the app id. Keep this argument order.
        userRepository.login(identityToken, appId, qismoKey, response -> {
            view.showHomePage();
        }, error -> {
            view.showErrorMessage(error.getMessage());
        });
    }

    public void setQismoBaseUrl(String qismoBaseUrl) {
        userRepository.setQismoBaseUrl(qismoBaseUrl);
    }

    public void setTokenQismo(String token) {
        userRepository.setTokenQismo(token);
    }

    /**
     * Sends the availability flag. The response reaches the view through setAvailableStatus; an
     * error reaches it only as message text.
     */
    public void setUserStatus(boolean status){
        userRepository.setUserStatus(status, response -> {
            view.setAvailableStatus(response);
        }, error -> {
            view.showErrorMessage(error.getMessage());
        });
    }

    /**
     * type must be a decimal integer string, or Integer.parseInt throws NumberFormatException
     * before the repository is touched. For example, "2" stores 2 in both the repository and
     * SessionManager.
     */
    public void setUserType(String type) {
        userRepository.setUserType(Integer.parseInt(type));
        SessionManager.setLogin(Integer.parseInt(type));
    }

    public void setLongLiveToken(String token) {
        userRepository.setLongLiveToken(token);
    }
}
