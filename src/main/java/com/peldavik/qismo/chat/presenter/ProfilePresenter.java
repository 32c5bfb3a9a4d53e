/*
 * Callback contract for the profile screen. It receives paired progressDialog and
 * progressDialogDismiss calls, and results for upload, password change, profile loading and
 * updates.
 */
package com.peldavik.qismo.chat.presenter;

import com.google.gson.JsonObject;
import com.lordera.agent.data.model.User;
import com.lordera.agent.data.model.profile.Profile;

public interface ProfilePresenter {
    void progressDialog();
    void onUploadSuccess(User user);
    void progressDialogDismiss();
    void onChangePasswordSuccess(JsonObject jsonObject);
    void onChangePasswordError(String message);
    void showError(String message);
    void setProfile(Profile data);
    void onProfileUpdate(JsonObject body);
    void showUser(User user);
}
