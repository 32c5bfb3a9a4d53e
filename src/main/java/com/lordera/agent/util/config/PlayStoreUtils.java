package com.lordera.agent.util.config;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the Play Store.
 */
public class PlayStoreUtils {

    private PlayStoreUtils() {
    }

    /**
     * Tries the Play Store app first, then the store web page. Returns false when neither can be
     * opened, so the caller can offer another way.
     */
    public static boolean open(Context context) {
        String packageName = context.getPackageName();
        return start(context, Uri.parse("market://details?id=" + packageName))
                || start(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

    private static boolean start(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
