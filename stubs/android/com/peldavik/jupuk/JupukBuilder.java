// Stand-in for the Jupuk picker's builder, written for this project from its callers.
package com.peldavik.jupuk;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system picker for photos (and videos) or documents through {@link JupukActivity}.
 * The calling activity gets, in onActivityResult, the local paths of the picked files as a string
 * list: "SELECTED_PHOTOS" for request code 233, "SELECTED_DOCS" for 234.
 */
public class JupukBuilder {
    static final int REQUEST_CODE_PHOTO = 233;
    static final int REQUEST_CODE_DOC = 234;
    static final String KEY_SELECTED_MEDIA = "SELECTED_PHOTOS";
    static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private static final String[] DOC_TYPES = {
            "application/pdf", "application/msword", "application/rtf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"
    };

    private int maxCount = 1;
    private boolean videoPicker;

    /**
     * The most files one pick returns.
     */
    public JupukBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /**
     * The system picker keeps its own colours; kept for the callers' chain.
     */
    public JupukBuilder setColorPrimary(int colorPrimary) {
        return this;
    }

    /**
     * See {@link #setColorPrimary(int)}.
     */
    public JupukBuilder setColorPrimaryDark(int colorPrimaryDark) {
        return this;
    }

    /**
     * See {@link #setColorPrimary(int)}.
     */
    public JupukBuilder setColorAccent(int colorAccent) {
        return this;
    }

    /**
     * The system picker shows its own folders; kept for the callers' chain.
     */
    public JupukBuilder showFolderView(boolean showFolderView) {
        return this;
    }

    /**
     * Whether videos can be picked along with photos.
     */
    public JupukBuilder enableVideoPicker(boolean enableVideoPicker) {
        this.videoPicker = enableVideoPicker;
        return this;
    }

    public void pickPhoto(Activity activity) {
        String[] types = videoPicker ? new String[]{"image/*", "video/*"} : new String[]{"image/*"};
        start(activity, types, KEY_SELECTED_MEDIA, REQUEST_CODE_PHOTO);
    }

    public void pickDoc(Activity activity) {
        start(activity, DOC_TYPES, KEY_SELECTED_DOCS, REQUEST_CODE_DOC);
    }

    private void start(Activity activity, String[] mimeTypes, String resultKey, int requestCode) {
        Intent intent = new Intent(activity, JupukActivity.class)
                .putExtra(JupukActivity.EXTRA_MIME_TYPES, mimeTypes)
                .putExtra(JupukActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(JupukActivity.EXTRA_RESULT_KEY, resultKey);
        activity.startActivityForResult(intent, requestCode);
    }
}
