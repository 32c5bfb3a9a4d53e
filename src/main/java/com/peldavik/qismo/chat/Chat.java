/*
 * Sets up the app process: it installs MultiDex, configures the ChatMultichannel SDK, and keeps
 * itself in a static field for global access. Login goes through one of two SDK call chains, one
 * for a mobile request and one for a barcode request. The SDK calls back into this class on a
 * forced logout, and the app then restarts at the intro screen. The app version passed to the SDK
 * comes from the package manager, or from BuildConfig if the lookup fails.
 */
package com.peldavik.qismo.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.auth.LoginBarcodeRequest;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.util.ChatCheckLogin;
import com.peldavik.qismo.chat.ui.activity.IntroActivity;
import com.peldavik.qismo.chat.util.PushNotificationUtil;

public class Chat extends MultiDexApplication implements ChatMultichannel.OnForceLogoutListener {
    /**
     * Assigned at the end of onCreate, so getInstance() returns null until then.
     */
    private static Chat INSTANCE;

    public static Chat getInstance() {
        return INSTANCE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes from secondary dex
        // files can load before the SDK is configured.
        MultiDex.install(base);
    }

    /**
     * Starts login for the request's app id, registers checkLogin as the result callback, then
     * submits the mobile request; the order of the chain matches loginUser.
     */
    public void loginMobile(LoginMobileRequest loginMobileRequest, ChatCheckLogin checkLogin) {
        ChatMultichannel.getInstance()
                .initLogin(this, loginMobileRequest.getAppId())
                .checkLogin(checkLogin)
                .loginMobile(loginMobileRequest);
    }

    /**
     * Uses the same chain as loginMobile, but passes the barcode request to setUserLogin.
     */
    public void loginUser(LoginBarcodeRequest loginBarcodeRequest, ChatCheckLogin checkLogin) {
        ChatMultichannel.getInstance()
                .initLogin(this, loginBarcodeRequest.getAppId())
                .checkLogin(checkLogin)
                .setUserLogin(loginBarcodeRequest);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before INSTANCE is set, so any code reached from here that uses getInstance()
        // gets null.
        initMultichannel();
        INSTANCE = this;
    }

    /**
     * Takes the provider authority from resources, sends notifications to
     * PushNotificationUtil.showNotification, and registers this class as the force-logout
     * listener.
     */
    public void initMultichannel(){
          ChatMultichannel.init(this)
                .initProviderAuthority(this, getString(R.string.provider_authority))
                .setNotification(true)
                .setNotificationListener(PushNotificationUtil::showNotification)
                .setOnForceListener(this)
                .setColorPrimary(R.color.colorPrimary)
                .setColorPrimaryDark(R.color.colorPrimaryDark)
                .setColorAccent(R.color.colorAccent)
                .setAppVersion(getAppVersion());
    }

    @Override
    public void onForceLogout() {
        // NEW_TASK is needed to start an activity from an application context; CLEAR_TASK drops
        // the existing back stack, so IntroActivity is left alone.
        Intent intent = new Intent(this, IntroActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // no-op
        }
        // pInfo stays null only when NameNotFoundException was caught.
        return pInfo != null ? pInfo.versionName : BuildConfig.VERSION_NAME;
    }
}
