// Stand-in for the chat SDK's entry point, written for this project from its callers.
// The user, app id, server URL and FCM token persist in the SharedPreferences file "peldavik_core".
package com.peldavik.sdk.chat.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager;
import com.peldavik.sdk.chat.core.data.local.PeldavikDataStore;
import com.peldavik.sdk.chat.core.data.model.PeldavikAccount;
import com.peldavik.sdk.chat.core.data.model.PeldavikCoreChatConfig;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the chat engine's setup (app, app id, server URL, custom headers, chat config), the
 * account of the logged-in user and the local store.
 */
public final class PeldavikCore {
    private static final String TAG = "PeldavikCore";
    private static final String PREFS = "peldavik_core";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    private static Application apps;
    private static String appId;
    private static String serverUrl;
    private static JSONObject customHeader;
    private static PeldavikCoreChatConfig chatConfig = new PeldavikCoreChatConfig();
    private static volatile PeldavikDataStore dataStore = new PeldavikDataStore();
    private static volatile PeldavikAccount account;
    private static volatile String token;
    private static volatile String fcmToken;

    public interface SetUserListener {
        void onSuccess(PeldavikAccount peldavikAccount);

        void onError(Throwable throwable);
    }

    private PeldavikCore() {
    }

    private static SharedPreferences prefs() {
        return apps.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Sets the engine up for an app on a chat server and starts a fresh chat config. The stored
     * user, if any, is loaded. There is no MQTT broker here, so mqttBroker and mqttLb are unused.
     * A null app id keeps the stored one.
     */
    public static void setupWithCustomServer(Application application, String appId, String serverUrl,
                                             String mqttBroker, String mqttLb) {
        apps = application;
        SharedPreferences prefs = prefs();
        PeldavikCore.appId = appId != null ? appId : prefs.getString(KEY_APP_ID, null);
        PeldavikCore.serverUrl = serverUrl;
        chatConfig = new PeldavikCoreChatConfig();
        prefs.edit().putString(KEY_APP_ID, PeldavikCore.appId).putString(KEY_SERVER_URL, serverUrl).apply();
        account = readAccount(prefs.getString(KEY_ACCOUNT, null));
        token = prefs.getString(KEY_TOKEN, null);
        fcmToken = prefs.getString(KEY_FCM_TOKEN, null);
    }

    private static PeldavikAccount readAccount(String json) {
        if (json == null) {
            return null;
        }
        try {
            return PeldavikAccount.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps the account JSON; its token replaces the stored one when the answer carries one.
     */
    private static PeldavikAccount saveAccount(JSONObject json) {
        PeldavikAccount saved = PeldavikAccount.fromJson(json);
        if (saved.getToken() != null) {
            token = saved.getToken();
        }
        account = saved;
        prefs().edit().putString(KEY_ACCOUNT, json.toString()).putString(KEY_TOKEN, token).apply();
        return saved;
    }

    public static Context getApps() {
        return apps;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * The chat server's base URL given at setup.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static PeldavikCoreChatConfig getChatConfig() {
        return chatConfig;
    }

    public static void setCustomHeader(JSONObject customHeader) {
        PeldavikCore.customHeader = customHeader;
    }

    /**
     * Headers sent with every chat request.
     */
    public static JSONObject getCustomHeader() {
        return customHeader;
    }

    /**
     * This SDK is compiled into the app, so requests name the built-in version of its BuildConfig.
     */
    public static boolean getIsBuiltIn() {
        return true;
    }

    public static PeldavikDataStore getDataStore() {
        return dataStore;
    }

    public static boolean hasSetupUser() {
        return account != null && token != null;
    }

    public static PeldavikAccount getPeldavikAccount() {
        return account;
    }

    /**
     * The SDK token of the current user (PELDAVIK-SDK-TOKEN).
     */
    public static String getToken() {
        return token;
    }

    public static String getFcmToken() {
        return fcmToken;
    }

    /**
     * Exchanges the identity token for the chat account, stores it and answers on the main thread.
     */
    public static void setUserWithIdentityToken(String identityToken, SetUserListener listener) {
        PeldavikApi.getInstance().verifyIdentityToken(identityToken)
                .map(PeldavikCore::saveAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onSuccess, listener::onError);
    }

    /**
     * Changes the user's name and avatar on the server and keeps the answer as the account.
     */
    public static Observable<PeldavikAccount> updateUserAsObservable(String name, String avatarUrl) {
        return PeldavikApi.getInstance().updateProfile(name, avatarUrl).map(PeldavikCore::saveAccount);
    }

    /**
     * Keeps the FCM token and, with a user set up, registers it on the server in the background.
     */
    public static void registerDeviceToken(String deviceToken) {
        fcmToken = deviceToken;
        if (apps != null) {
            prefs().edit().putString(KEY_FCM_TOKEN, deviceToken).apply();
        }
        if (hasSetupUser()) {
            PeldavikApi.getInstance().registerDeviceToken(deviceToken)
                    .subscribeOn(Schedulers.io())
                    .subscribe(changed -> {
                    }, throwable -> Log.w(TAG, "registerDeviceToken failed", throwable));
        }
    }

    /**
     * Unregisters the FCM token on the server in the background and forgets it.
     */
    public static void removeDeviceToken(String deviceToken) {
        if (deviceToken.equals(fcmToken)) {
            fcmToken = null;
            if (apps != null) {
                prefs().edit().remove(KEY_FCM_TOKEN).apply();
            }
        }
        if (hasSetupUser()) {
            PeldavikApi.getInstance().removeDeviceToken(deviceToken)
                    .subscribeOn(Schedulers.io())
                    .subscribe(success -> {
                    }, throwable -> Log.w(TAG, "removeDeviceToken failed", throwable));
        }
    }

    /**
     * Forgets the user, its tokens and everything stored locally for it.
     */
    public static void clearUser() {
        account = null;
        token = null;
        fcmToken = null;
        dataStore = new PeldavikDataStore();
        PeldavikCacheManager.getInstance().setLastChatActivity(false, 0);
        if (apps != null) {
            prefs().edit().remove(KEY_ACCOUNT).remove(KEY_TOKEN).remove(KEY_FCM_TOKEN).apply();
        }
    }
}
