/*
 * Builds OkHttp clients for the multichannel REST API that share 60-second timeouts and body
 * logging when the chat config enables logs. The authenticated client stamps each request with the
 * stored token, origin, client version, app ID and JSON content type, all read from static state
 * that initializeComponent and setAppVersion must fill before any request is sent. On a 401, when
 * refreshing is allowed, the error body is examined: known auth errors are posted as an
 * unauthorized event, an expired token triggers a refresh call with the long-lived token, and the
 * request is then sent once more.
 */
package com.lordera.agent.data.datastore.remote;

import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class MultichannelInterceptor {
    static final String PELDAVIK_APP_ID = "Peldavik-App-Id";
    static final String AUTHORIZATION = "Authorization";
    private static final String ORIGIN = "Origin";
    private static final String QISMO_CLIENT = "qismo_client";
    private static final String CONTENT_TYPE = "Content-Type";
    private final String origin;
    private final String contentType;
    private static UserRepository userRepository;
    private static String longLiveToken = "";
    private static String appVersion = "";
    private static String appId = "";

    public MultichannelInterceptor() {
        this.origin = "Android";
        this.contentType = "application/json;charset=UTF-8";
    }

    /**
     * Copies the long-lived token and app ID into static fields, so later repository changes to
     * them are seen only after this runs again.
     */
    public static void initializeComponent(UserRepository userRepo) {
        userRepository = userRepo;
        longLiveToken = userRepository.getLongLiveToken();
        appId = userRepository.getAppIdUser();
    }

    public static void setAppVersion(String chatClient) {
        appVersion = chatClient;
    }

    public static boolean isReady() {
        // Ready only when an app ID is set, a repository is present and it holds a non-empty
        // token.
        if (!appId.equals("")) {
            return userRepository != null && !userRepository.getTokenQismo().equals("");
        } else {
            return false;
        }
    }

    OkHttpClient createClientAuth(QismoRestApi qismoRestApi, boolean isRefreshOnUnauthorized) {
        return createClient()
                .addInterceptor(chain -> headersInterceptor(chain, qismoRestApi, isRefreshOnUnauthorized))
                .build();
    }

    /**
     * Adds only the given Authorization header, with none of the origin, client or app ID headers.
     */
    OkHttpClient createClientNewAuth(String newAuth) {
        return createClient()
                .addInterceptor(chain -> {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader(AUTHORIZATION, newAuth);
                    return chain.proceed(requestBuilder.build());
                })
                .build();
    }

    private OkHttpClient.Builder createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(makeLoggingInterceptor(PeldavikCore.getChatConfig().isEnableLog()));
    }

    private Response headersInterceptor(Interceptor.Chain chain, QismoRestApi qismoRestApi, boolean isRefreshOnUnauthorized) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        requestBuilder.addHeader(AUTHORIZATION, userRepository.getTokenQismo());
        requestBuilder.addHeader(ORIGIN, origin);
        requestBuilder.addHeader(QISMO_CLIENT, appVersion);
        requestBuilder.addHeader(PELDAVIK_APP_ID, appId);
        requestBuilder.addHeader(CONTENT_TYPE, contentType);

        return refreshToken(chain, requestBuilder, qismoRestApi, isRefreshOnUnauthorized);
    }

    private Response refreshToken(Interceptor.Chain chain, Request.Builder requestBuilder, QismoRestApi qismoRestApi, boolean isRefreshOnUnauthorized) throws IOException {
        Response response = chain.proceed(requestBuilder.build());

        if (response != null && response.code() == 401 && isRefreshOnUnauthorized) {
            try {
                // Reading the body consumes it; if the body is not JSON, the error is printed and
                // the retry below still happens.
                JSONObject jsonObject = new JSONObject(response.body().string());
                handleResponse(response.code(), jsonObject, requestBuilder, qismoRestApi);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request is sent exactly once more, whatever handleResponse did, and this second
            // response is returned even if it is another 401.
            response = chain.proceed(requestBuilder.build());
        }

        return response;
    }

    private void handleResponse(int statusCode, JSONObject jsonObject, Request.Builder requestBuilder, QismoRestApi qismoRestApi) throws JSONException {
        // A refresh is attempted only when no unauthorized event was posted and the current token
        // is not the long-lived token itself.
        if (!sendEvent(statusCode, jsonObject) && !longLiveToken.equals(userRepository.getTokenQismo())) {
            String error = jsonObject.getString("detail");
            if (error.equals("token_expired")) {
                // The refresh call uses a client without the header interceptor, so its own 401
                // does not re-enter this handling.
                OkHttpClient clientForRefresh = createClient().build();
                qismoRestApi.getRetrofit().client(clientForRefresh).build().create(QismoRestApi.Api.class)
                        .refreshToken(longLiveToken, appId)
                        .subscribe(user -> {
                            String authToken = user.getData().getAuth().getToken();

                            userRepository.setTokenQismo(authToken);
                            // header replaces any Authorization already on the builder, so the
                            // retry carries one token rather than two.
                            requestBuilder.header(AUTHORIZATION, authToken);
                        }, Throwable::printStackTrace);
            }
        }
    }

    /**
     * Returns true after posting an event only for the errors values Unauthorized, invalid token
     * and App is disabled; any other value, or no errors key, gives false.
     */
    private boolean sendEvent(int code, JSONObject responseJson) throws JSONException {
        if (responseJson.has("errors")) {
            String error = responseJson.getString("errors");

            if (error.equals("Unauthorized") || error.equals("invalid token") || error.equals("App is disabled")) {
                UnauthorizedUtils.postEvent(code, responseJson.getString("errors"));
                return true;
            }
        }

        return false;
    }

    private HttpLoggingInterceptor makeLoggingInterceptor(boolean isDebug) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return logging;
    }
}
