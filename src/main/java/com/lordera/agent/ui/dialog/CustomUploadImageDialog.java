/*
 * Shows a bottom-anchored sheet offering camera or gallery as the image source. Each tap is
 * forwarded to the ViewImageUploadDialog callback given at construction.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.lordera.agent.R;

public class CustomUploadImageDialog extends Dialog {

    private ViewImageUploadDialog view;
    private Activity activity;

    private LinearLayout btnCamera, btnGallery;

    public CustomUploadImageDialog(Activity activity, ViewImageUploadDialog view) {
        super(activity);
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_upload_image_dialog);

        setWindowDialog();
        findView();

        listener();
    }

    private void setWindowDialog() {
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(null);
        // Uses the same window setup as the file upload sheet: full width, content height, pinned
        // to the bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void findView() {
        btnCamera = findViewById(R.id.btn_via_camera);
        btnGallery = findViewById(R.id.btn_via_gallery);
    }

    private void listener() {
        // Neither handler calls dismiss, so the dialog stays open after a choice until the
        // callback or the caller dismisses it. A repeated tap therefore fires the callback again.
        btnCamera.setOnClickListener(view -> this.view.onClickCameraDialog());

        btnGallery.setOnClickListener(view -> this.view.onClickGalleryDialog());
    }

    /**
     * Implemented by the host screen, with one method for each of the two buttons.
     */
    public interface ViewImageUploadDialog {
        void onClickCameraDialog();

        void onClickGalleryDialog();
    }

}
