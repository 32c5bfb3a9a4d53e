package com.lordera.agent.util.message;

/**
 * Intent extra keys shared by the screens, and process-wide chat flags.
 */
public class ChatConstant {

    public static final String ID = "id";

    public static final String DATA = "data";

    /**
     * Whether the app has a WhatsApp channel, found while loading the channels.
     */
    public static boolean IS_WA_CHANNEL_FOUND = false;

    private ChatConstant() {
    }
}
