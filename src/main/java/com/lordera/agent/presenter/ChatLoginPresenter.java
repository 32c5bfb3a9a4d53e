/*
 * Callbacks the login presenter invokes to report a signed-in account, an error message, an
 * availability result or navigation home.
 */
package com.lordera.agent.presenter;

import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;
import com.peldavik.sdk.chat.core.data.model.PeldavikAccount;

public interface ChatLoginPresenter {

    void onSuccess(PeldavikAccount account);

    void showErrorMessage(String error);

    void setAvailableStatus(SetAvailablilityResponse resp);

    void showHomePage();
}
