/*
 * Fetches the App Center widget list from the Qismo server through a Retrofit interface backed by
 * an OkHttp client. initializeComponent must run before getMyWidget, since it stores the
 * repository and builds the api proxy. The header interceptor reads that repository on each
 * request, so a token or app id changed there is sent without rebuilding. Logging level and
 * timeouts are fixed when the client is built.
 */
package com.lordera.agent.util.remote;

import com.google.gson.JsonObject;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import rx.Observable;

/**
 * Client of the App Center widgets. It is built on the stored Qismo base URL and sends the same
 * headers as the Qismo client (MultichannelInterceptor), read from the user repository on every
 * request.
 */
public class AppCenterRequestApi {

    private static final String ORIGIN = "Android";
    private static final String CONTENT_TYPE = "application/json;charset=UTF-8";

    private UserRepository userRepository;
    private Api api;

    /**
     * Reads the base URL only once here, so a later change of the stored URL needs another call;
     * Retrofit rejects a base URL that does not end in a slash.
     */
    public AppCenterRequestApi initializeComponent(UserRepository userRepository) {
        this.userRepository = userRepository;
        this.api = new Retrofit.Builder()
                .baseUrl(userRepository.getQismoBaseUrl())
                .client(createClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
        return this;
    }

    /**
     * The widgets of the app, as {"data":[{"button_name", "icon_url", "iframe_url", "title",
     * "is_active", "is_mobile"}, ...]}.
     */
    public Observable<JsonObject> getMyWidget() {
        // Retrofit's plain RxJava adapter runs the request on the subscribing thread when
        // subscribed, so callers choose the scheduler.
        return api.getMyWidget();
    }

    private OkHttpClient createClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(PeldavikCore.getChatConfig().isEnableLog()
                        ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // The logging interceptor is added before the header interceptor, so the logged request
        // does not carry the added headers.
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(chain -> {
                    // addHeader appends rather than replaces, so a header already on the request
                    // would be sent twice; the app version is looked up again on every request.
                    Request request = chain.request().newBuilder()
                            .addHeader("Authorization", userRepository.getTokenQismo())
                            .addHeader("Origin", ORIGIN)
                            .addHeader("qismo_client", appVersion())
                            .addHeader("Peldavik-App-Id", userRepository.getAppIdUser())
                            .addHeader("Content-Type", CONTENT_TYPE)
                            .build();
                    return chain.proceed(request);
                })
                .build();
    }

    /**
     * The installed version name, which the Qismo client sends in qismo_client.
     */
    private static String appVersion() {
        try {
            return PeldavikCore.getApps().getPackageManager()
                    .getPackageInfo(PeldavikCore.getApps().getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields an empty version, so the request still goes out.
            return "";
        }
    }

    private interface Api {
        @GET("api/v2/app_center/my_widgets")
        Observable<JsonObject> getMyWidget();
    }
}
