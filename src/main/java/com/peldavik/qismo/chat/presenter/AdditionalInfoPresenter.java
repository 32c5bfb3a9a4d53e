/*
 * Callback contract that receives an error message, posted user properties, or room user info.
 */
package com.peldavik.qismo.chat.presenter;

import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.userinfo.UserPostResponse;

public interface AdditionalInfoPresenter {
    void showErrorMessage(String message);

    void setUserProperties(UserPostResponse response);

    void userRoomInfo(UserInfo response);
}
