/*
 * Callback contract that reports login state, asks for a page to be shown, and delivers the mobile
 * login result or its error.
 */
package com.lordera.agent.util;

import com.lordera.agent.data.model.auth.LoginMobileModel;

public interface ChatCheckLogin {
    void isLogin(boolean isLogin);
    void showPage();
    void onSuccessLoginMobile(LoginMobileModel loginMobileModel);
    void onErrorLoginMobile(Throwable throwable);
}
