package com.lordera.agent.util.config;

import com.peldavik.sdk.chat.core.BuildConfig;

/**
 * Default hosts of the app. The Qismo base URL can be changed by the user (see
 * SharedPrefAppConfig.setBaseUrl); the chat server URL can be pointed elsewhere with the system
 * property {@code qismo.sdk.url}.
 */
public class Configuration {

    /**
     * Default Qismo base URL. It ends with "/" like every stored base URL.
     */
    public static final String BASE_URL = "https://multichannel.peldavik.com/";

    /**
     * Chat server handed to the SDK at setup.
     */
    public static final String BASE_SDK_URL = System.getProperty("qismo.sdk.url", BuildConfig.BASE_URL_SERVER);

    private Configuration() {
    }
}
