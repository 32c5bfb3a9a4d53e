/*
 * Drives an email login screen: it stores the server base URL, opens custom base URL input after
 * repeated taps, lists the stored app ids, and logs in, accepting the result only when the
 * returned user type matches the one the view selected. The constructor resets the stored base URL
 * to Configuration.BASE_URL, and onAttach must supply the view before any method that calls back
 * into it.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.google.gson.JsonObject;
import com.lordera.agent.data.model.appid.DataQismoAppIds;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.config.Configuration;
import com.lordera.agent.util.remote.HttpErrorUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class LoginEmailPresenterImpl {

    private View view;
    private final UserRepository userRepository;
    private Subscription subscription;
    /**
     * Counts calls to enableInputBaseUrlMode since the input was last opened.
     */
    private int inputCountMode = 0;

    public LoginEmailPresenterImpl(UserRepository userRepository){
        this.userRepository = userRepository;
        setQismoBaseUrl(Configuration.BASE_URL);
    }

    public void onAttach(View view) {
        this.view = view;
    }

    // Opens the custom base url input after repeated taps
    public void enableInputBaseUrlMode() {
        // Calls 1 to 10 raise the counter from 0 to 10, and the 11th call opens the input and
        // resets the counter to 0.
        if (inputCountMode == 10) {
            inputCountMode = 0;
            view.onInputBaseUrl(getCustomBaseUrl());
        } else {
            inputCountMode++;
        }
    }

    /**
     * Returns an empty string while the stored URL is still the default, so the input shows only a
     * custom value.
     */
    private String getCustomBaseUrl() {
        String baseUrl = userRepository.getQismoBaseUrl();
        if (!baseUrl.equals(Configuration.BASE_URL)) {
            return baseUrl;
        } else {
            return "";
        }
    }

    public void setQismoBaseUrl(String qismoBaseUrl) {
        // Ensures a trailing slash; for example "base" is stored as "base/".
        if (!qismoBaseUrl.endsWith("/")) {
            qismoBaseUrl = qismoBaseUrl + "/";
        }
        userRepository.setQismoBaseUrl(qismoBaseUrl);
    }

    /**
     * Gives an empty list when nothing is stored or the stored data has no app ids.
     */
    public List<String> getAllAppIdsUser() {
        List<String> listAppId = new ArrayList<>();
        DataQismoAppIds dataQismoAppIds = userRepository.getAllAppIdsUser();

        if (dataQismoAppIds != null && dataQismoAppIds.getAppIds() != null) {
            for (int i = 0; i < dataQismoAppIds.getAppIds().size(); i++) {
                listAppId.add(dataQismoAppIds.getAppIds().get(i).getAppId());
            }
        }

        return listAppId;
    }

    public void login(String email, String password, String appId) {
        subscription = userRepository.loginEmail(email, password, appId
                , jsonElement -> {
                    JsonObject details = jsonElement.getAsJsonObject("details");
                    JsonObject user = jsonElement.getAsJsonObject("user");
                    JsonObject app = details.getAsJsonObject("app");

                    // The selected login type must equal the user type in the response; otherwise
                    // a 400 error is built locally and sent to the view.
                    int type = user.get("type").getAsInt();
                    if (view.getLoginTypeSelected() == type) {
                        String accessToken = jsonElement.get("long_lived_token").getAsString();
                        String appCode = app.get("app_code").getAsString();
                        String baseUrl = userRepository.getQismoBaseUrl();
                        // The app_code from details.app is stored as the user's app id and is also
                        // passed to onSuccess as appId.
                        userRepository.setAppIdUser(appCode);
                        view.onSuccess(baseUrl, accessToken, appCode);
                    } else {
                        view.onError(HttpErrorUtils.createError(400, "login type not valid!"));
                    }
                }, view::onError);
    }

    public void onDetach() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public interface View {

        int getLoginTypeSelected();

        void onInputBaseUrl(String baseUrl);

        void onSuccess(String baseUrl, String accessToken, String appId);

        void onError(Throwable throwable);
    }

}
