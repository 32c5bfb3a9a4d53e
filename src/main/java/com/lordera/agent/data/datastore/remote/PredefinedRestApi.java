/*
 * Fetches predefined chat messages for a keyword and room through a Retrofit interface held by an
 * enum singleton. setConfig splits the configured URL into a base part and a path. The Retrofit
 * client is built lazily on the first fetch from the base part then in effect, while the path is
 * passed on every call as a relative URL.
 */
package com.lordera.agent.data.datastore.remote;

import com.lordera.agent.data.model.predefinedMessage.PredefinedResponse;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public enum PredefinedRestApi {
    INSTANCE;

    private static String appVersion = "";
    private final String origin = "Android";
    private String baseUrl = "";
    private String path = ".";
    private Api api;

    public static PredefinedRestApi getInstance() {
        return INSTANCE;
    }

    private HttpLoggingInterceptor makeLoggingInterceptor(boolean isDebug) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    public void setConfig(String baseUrl, String appVersion) {
        // If the URL is malformed, the previous base and path stay in place, which start as the
        // empty string and "."; the app version is still updated.
        try {
            URL url = new URL(baseUrl);
            // The base keeps only protocol, host and port; getPath drops any query string, so only
            // the path part is later sent with each request.
            this.baseUrl = url.getProtocol() + "://" + url.getAuthority();
            this.path = url.getPath();
        } catch (MalformedURLException e) {
            // Ignored
        }
        PredefinedRestApi.appVersion = appVersion;
    }

    private OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(PeldavikCore.getChatConfig().isEnableLog() ?
                                HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                .build();
    }


    public Observable<List<PredefinedResponse>> getPredefinedMessage(String keyword, int idRoom) {

        // Built once, so a later setConfig with a different host does not rebuild it, though a new
        // path does take effect.
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(createClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build().create(Api.class);
        }

        return api.getPredefinedMessage(origin, appVersion, path, keyword, idRoom);
    }

    private interface Api {
        @GET
        Observable<List<PredefinedResponse>> getPredefinedMessage(@Header("Origin") String origin,
                                                                  @Header("qismo_client") String qismoClient,
                                                                  @Url String url,
                                                                  @Query("keyword") String keyword,
                                                                  @Query("room_id") int idRoom);
    }
}
