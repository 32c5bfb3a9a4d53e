package com.lordera.agent.util;

import com.lordera.agent.data.model.feature.Feature;

/**
 * Process-wide flags and caches shared between screens and repositories.
 */
public class PeldavikConstant {

    /**
     * Set by the update dialog when the installed version must be updated before use.
     */
    public static boolean APP_FORCE_UPDATE = false;

    /**
     * Whether a bot is integrated with the app, so the bot filter can be offered.
     */
    public static boolean BOT_STATUS = false;

    /**
     * JSON of the channel ids the user may see, e.g. {"items":[{"id":1}]}; empty until the channels
     * are loaded.
     */
    public static String CHANNELS_ID = "";

    /**
     * Last features answer; null until loaded or after it is reset.
     */
    public static Feature FEATURE = null;

    private PeldavikConstant() {
    }
}
