/*
 * Acts as the process-wide entry point of the agent chat library: a lazily created singleton that
 * wires the chat SDK engine, the service container, session flags and theme colors behind a fluent
 * setup API. Callers run init first, then initLogin before loginMobile, setUserLogin or
 * checkLogin, because those delegate to the LoginHandler that initLogin creates. Each login
 * re-runs engine setup with the request's app id and rebuilds the SDK chat config. The
 * isForceLogout flag lets unauthorized errors trigger logout at most once until initLogin re-arms
 * it.
 */
package com.lordera.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.datastore.remote.MultichannelInterceptor;
import com.lordera.agent.data.model.auth.LoginBarcodeRequest;
import com.lordera.agent.data.model.auth.LoginMobileRequest;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.handler.LoginHandler;
import com.lordera.agent.handler.filter.FilterHandler;
import com.lordera.agent.util.ChatCheckLogin;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.ColorUtil;
import com.lordera.agent.util.config.Configuration;
import com.lordera.agent.util.remote.ConnectivityUtils;
import com.peldavik.jupuk.Jupuk;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.NotificationListener;
import com.peldavik.sdk.chat.core.data.model.PeldavikCoreChatConfig;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMultichannel {

    /**
     * A single Firebase Analytics event name is used by logEvent for every report, whether a
     * forced logout, a role change or a device token error.
     */
    private static final String UNAUTHORIZED_EVENT = "unauthorized";
    private static final boolean LOG_ENABLE = false;
    /**
     * Volatile, so the double-checked locking in init and getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile ChatMultichannel INSTANCE;
    private final Application application;
    private LoginHandler login;
    private final AppComponent appComponent;
    /**
     * Starts true, so the first qualifying error after startup can claim logout; claimForceLogout
     * and logout set it false, and initLogin sets it back to true.
     */
    private boolean isForceLogout = true;
    /**
     * Kept here along with the listener because every login replaces the SDK chat config, and both
     * values are reapplied to the new config.
     */
    private boolean notification;
    private NotificationListener notificationListener;
    private PeldavikCoreChatConfig peldavikCoreChatConfig;
    private OnForceLogoutListener forceLogoutListener;

    public interface OnForceLogoutListener {
        /**
         * Force logout event listener
         */
        void onForceLogout();

    }

    private ChatMultichannel(Application application) {
        SessionManager.setIsFirstOpen(false);
        this.application = application;
        this.appComponent = new AppComponent(application);
        // The engine is set up with the app id saved by the user repository before the chat config
        // is fetched, so the config comes from that setup.
        setUpEngine(appComponent.getUserRepository().getAppIdUser());
        peldavikCoreChatConfig = PeldavikCore.getChatConfig()
                .enableDebugMode(LOG_ENABLE);
        SessionManager.setLogin(appComponent.getUserRepository().getUserType());
        MultichannelInterceptor.initializeComponent(appComponent.getUserRepository());
        ColorUtil.init(application);
        Jupuk.init(application);
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore their
     * Application argument.
     */
    public static ChatMultichannel init(Application application) {
        if (INSTANCE == null) {
            synchronized (ChatMultichannel.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ChatMultichannel(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Throws a RuntimeException instead of returning null when init has not run yet.
     */
    public static ChatMultichannel getInstance() {
        if (INSTANCE == null) {
            synchronized (ChatMultichannel.class) {
                if (INSTANCE == null) {
                    throw new RuntimeException("Please init " +
                            ChatMultichannel.class.getSimpleName() + " before. Call " +
                            ChatMultichannel.class.getSimpleName() +
                            ".init(context)");
                }
            }
        }
        return INSTANCE;
    }

    public static boolean checkUserLogin(Context context, UserRepository userRepository) {
        return LoginHandler.init(context, userRepository).checkUserLogin();
    }

    /**
     * Builds a tag from the class's simple name and the line number of a fixed stack frame, logs
     * it at error level and returns it, for example LoginActivity_42. A null class returns "empty"
     * without logging.
     */
    public static String getLineCode(Class<?> cls) {
        if (cls == null) return "empty";
        String info = cls.getSimpleName() + "_" + Thread.currentThread().getStackTrace()[3].getLineNumber();
        Log.e(cls.getSimpleName(), "error : " + info);
        return info;
    }

    /**
     * Being static, it reaches the Application through getInstance, so it throws if init has not
     * run.
     */
    public static void loginFailedEvent(String message) {

        Bundle bundle = new Bundle();
        bundle.putString("failed", message);

        FirebaseAnalytics.getInstance(getInstance().application).logEvent("login_failed", bundle);
    }

    private void setUpEngine(String appId) {
        try {
            PeldavikCore.setCustomHeader(new JSONObject("{\"PELDAVIK-OMNICHANNEL\": \"mobile-agent-android\"}"));
        } catch (JSONException e) {
            // the header literal is valid JSON, nothing to handle
        }
        // Called at construction and again on every login with that request's app id, after the
        // custom header is set, so SDK requests from the new setup carry it.
        PeldavikCore.setupWithCustomServer(application, appId, Configuration.BASE_SDK_URL,
                "ssl://realtime-bdg.peldavik.com:1885", "https://realtime-lb-bdg.peldavik.com");
    }

    /**
     * The listener is stored as well as applied, so that loginMobile and setUserLogin can apply it
     * again to the config they rebuild.
     */
    public ChatMultichannel setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
        peldavikCoreChatConfig.setNotificationListener(notificationListener);
        return INSTANCE;
    }

    public ChatMultichannel setNotification(boolean notification) {
        this.notification = notification;
        peldavikCoreChatConfig.setEnableFcmPushNotification(notification);
        return INSTANCE;
    }

    public ChatMultichannel initProviderAuthority(Context context, String providerAuthorities) {
        new SharedPreferencesAuthority(context).setProviderAuthorities(providerAuthorities);
        return INSTANCE;
    }

    /**
     * Must come before loginMobile, setUserLogin and checkLogin, which dereference the handler
     * created here; it also re-arms forced logout for the new session.
     */
    public ChatMultichannel initLogin(Context context, String appId) {
        this.login = LoginHandler.init(context, getUserRepository());
        this.login.setAppId(appId);
        // Locks the same monitor as the synchronized claimForceLogout, so this reset cannot
        // interleave with a claim in progress.
        synchronized (this) {
            this.isForceLogout = true;
        }
        return INSTANCE;
    }

    public ChatMultichannel loginMobile(LoginMobileRequest loginMobileRequest) {
        // Re-running engine setup means the chat config is fetched again, and the stored
        // notification flag and listener are reapplied before the request goes to the login
        // handler.
        setUpEngine(loginMobileRequest.getAppId());
        peldavikCoreChatConfig = PeldavikCore.getChatConfig()
                .enableDebugMode(LOG_ENABLE);
        peldavikCoreChatConfig.setEnableFcmPushNotification(notification);
        peldavikCoreChatConfig.setNotificationListener(notificationListener);
        login.setLoginMobile(loginMobileRequest);
        return INSTANCE;
    }

    public ChatMultichannel setUserLogin(LoginBarcodeRequest loginRequest) {
        // This follows the same sequence as loginMobile: new engine setup, a fresh config with the
        // stored notification settings, then handing off the request.
        setUpEngine(loginRequest.getAppId());
        peldavikCoreChatConfig = PeldavikCore.getChatConfig()
                .enableDebugMode(LOG_ENABLE);
        peldavikCoreChatConfig.setEnableFcmPushNotification(notification);
        peldavikCoreChatConfig.setNotificationListener(notificationListener);
        login.setUserLogin(loginRequest);
        return INSTANCE;
    }

    public ChatMultichannel checkLogin(ChatCheckLogin checkLogin) {
        login.checkLogin(checkLogin);
        return INSTANCE;
    }

    public ChatMultichannel setColorPrimary(int colorPrimary) {
        ColorUtil.getInstance().setColorPrimary(colorPrimary);
        return INSTANCE;
    }

    public ChatMultichannel setColorPrimaryDark(int colorPrimaryDark) {
        ColorUtil.getInstance().setColorPrimaryDark(colorPrimaryDark);
        return INSTANCE;
    }

    public ChatMultichannel setColorAccent(int colorAccent) {
        ColorUtil.getInstance().setColorAccent(colorAccent);
        return INSTANCE;
    }

    public UserRepository getUserRepository() {
        return appComponent.getUserRepository();
    }

    public ChatRoomRepository getChatRoomRepository() {
        return appComponent.getChatRoomRepository();
    }

    public MultichannelRepository getMultichannelRepository() {
        return appComponent.getMultichannelRepository();
    }

    public ConnectivityUtils getConnectivity() {
        return appComponent.getConnectivityUtils();
    }

    public FilterHandler getFilterHandler() {
        return appComponent.getFilterHandler();
    }

    public ChatMultichannel setOnForceListener(OnForceLogoutListener forceLogoutListener) {
        this.forceLogoutListener = forceLogoutListener;
        return INSTANCE;
    }

    public void sessionForceLogout(String location) {
        if (claimForceLogout()) {
            // The reported type reflects the role held when this runs; an agent session logs and
            // shows "agent to spv".
            String type = SessionManager.isAgent() ? "agent to spv" : "spv to agent";
            logEvent(type, location);
            logout(type);
        }
    }

    public void forceLogout(String message, String location) {
        // Only a message containing "HTTP 401 " with its trailing space, or exactly equal to "401"
        // or "invalid token", counts; null or any other message does nothing.
        if (message != null && (message.contains("HTTP 401 ") || message.equals("401") || message.equals("invalid token"))) {
            if (claimForceLogout()) {
                logEvent("Unauthorized", location);
                logout("Unauthorized");
            }
        }
    }

    /**
     * The first caller with a valid login flips the flag and gets true; every later caller gets
     * false until initLogin sets the flag again.
     */
    private synchronized boolean claimForceLogout() {
        if (isForceLogout && SessionManager.isLoginValid()) {
            isForceLogout = false;
            return true;
        }
        return false;
    }

    private boolean mustBeLogout() {
        return false;
    }

    public boolean needLogoutForInitEngine(Activity activity) {
        // It is true when the SDK has no user set up; the activity is then finished and logout
        // runs directly, without going through claimForceLogout.
        boolean checked = !PeldavikCore.hasSetupUser();
        if (checked) {
            activity.finish();
            logout("You are now logged out, please log in again to continue using our application.");
        }
        return checked;
    }

    public boolean needForceLogout(Activity activity) {
        boolean checked = mustBeLogout();
        if (checked) {
            activity.finish();
            logout("You are now logged out, please log in again to continue using our application.");
        }
        return checked;
    }

    /**
     * Shows the message, calls the force logout listener on the calling thread, then clears the
     * SDK user and the stored user on a background thread, so those clears may finish after this
     * returns. A listener must be set through setOnForceListener before this runs.
     */
    private void logout(String message) {
        this.isForceLogout = false;
        Toast.makeText(application.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        forceLogoutListener.onForceLogout();
        PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            PeldavikCore.clearUser();
            appComponent.getUserRepository().logout();
        });
    }

    public void onErrorRegisterDeviceTokenEvent(String message, String location) {
        logEvent(message, location);
    }

    private void logEvent(String message, String location) {
        Bundle bundle = new Bundle();
        // The app id is sent only once the interceptor reports ready; otherwise item_id is an
        // empty string.
        bundle.putString("item_id", MultichannelInterceptor.isReady() ? getAppId() : "");
        bundle.putString("class_location", location);
        bundle.putString("message", message);
        bundle.putString("user_type", String.valueOf(SessionManager.getLogin()));
        FirebaseAnalytics.getInstance(application).logEvent(UNAUTHORIZED_EVENT, bundle);
    }

    public String getAppId() {
        return PeldavikCore.getAppId();
    }

    public ChatMultichannel setAppVersion(String version) {
        MultichannelInterceptor.setAppVersion(version);
        return INSTANCE;
    }

    /**
     * Reads the first-open flag persisted in the app config, which is separate from the
     * SessionManager flag that the constructor sets to false.
     */
    public boolean isFistOpenApp() {
        return SharedPrefAppConfig.getInstance().isFirstOpenApp();
    }

}
