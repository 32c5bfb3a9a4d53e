package com.lordera.agent.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Tells whether a context can still be used for UI work such as image loading or dialogs.
 */
public class MultichannelContextUtils {

    private MultichannelContextUtils() {
    }

    /**
     * False for null and for an activity (also one wrapped in a ContextWrapper) that is finishing
     * or destroyed. Any other context is valid.
     */
    public static boolean isValid(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) break;
            current = base;
        }
        if (current instanceof Activity) {
            Activity activity = (Activity) current;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }
}
