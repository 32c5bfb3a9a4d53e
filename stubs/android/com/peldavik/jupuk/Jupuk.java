// Stand-in for the Jupuk image/document picker library, written for this project from its callers.
package com.peldavik.jupuk;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * The picker's process-wide state: the application whose cache keeps the picked copies.
 */
public final class Jupuk {
    private static Application application;

    private Jupuk() {
    }

    public static void init(Application app) {
        application = app;
    }

    /**
     * The folder that receives local copies of picked files.
     */
    static File pickDirectory(Context fallback) {
        Context context = application != null ? application : fallback;
        File directory = new File(context.getCacheDir(), "jupuk");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
