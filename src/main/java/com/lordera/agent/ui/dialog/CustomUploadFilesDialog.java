/*
 * Shows a bottom-anchored sheet offering three upload sources: camera photo, camera video or file.
 * Each choice is forwarded to the ViewFileUploadDialog callback given to the constructor, and the
 * dialog then dismisses itself, so the caller only has to react to the callback.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.lordera.agent.R;

public class CustomUploadFilesDialog extends Dialog {

    private ViewFileUploadDialog view;
    private Activity activity;

    private LinearLayout btnCameraImage, btnCameraVideo, btnFile;

    public CustomUploadFilesDialog(Activity activity, ViewFileUploadDialog view) {
        super(activity);
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_upload_files_dialog);

        setWindowDialog();
        findView();

        listener();
    }

    private void setWindowDialog() {
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(null);
        // Gravity BOTTOM, with full width and wrap-content height, pins the dialog along the
        // bottom edge like a sheet.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void findView() {
        btnCameraImage = findViewById(R.id.btn_via_camera_image);
        btnCameraVideo = findViewById(R.id.btn_via_camera_video);
        btnFile = findViewById(R.id.btn_via_file);
    }

    private void listener() {
        // The callback runs before dismiss, so the caller's handler executes while the dialog is
        // still showing.
        btnCameraImage.setOnClickListener(view -> {
            this.view.onClickCameraImageDialog();
            dismiss();
        });
        btnCameraVideo.setOnClickListener(view1 -> {
            this.view.onClickCameraVideoDialog();
            dismiss();
        });
        btnFile.setOnClickListener(view1 -> {
            this.view.onClickFileDialog();
            dismiss();
        });
    }

    /**
     * Implemented by the host screen. Exactly one method is called per click, matching the button
     * that was pressed.
     */
    public interface ViewFileUploadDialog {
        void onClickCameraImageDialog();

        void onClickCameraVideoDialog();

        void onClickFileDialog();
    }
}
