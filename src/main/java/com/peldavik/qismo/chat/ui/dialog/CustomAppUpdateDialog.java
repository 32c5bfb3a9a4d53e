/*
 * Non-cancelable app update prompt with two modes chosen by isOpenPs. In the default mode, apply
 * calls the listener's onApply. Otherwise the texts switch to the "cannot find" strings and apply
 * opens a fixed link in a Custom Tab. With forceUpdate set, the cancel button is hidden; when
 * visible, cancel clears the shared PeldavikConstant.APP_FORCE_UPDATE flag and calls onCancel.
 * Both setters must run before the first show, because onCreate reads them once.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.lordera.agent.util.PeldavikConstant;
import com.peldavik.qismo.chat.R;

public class CustomAppUpdateDialog extends Dialog {
    private final CustomAppUpdateDialogListener listener;
    private Button btnApply;
    private Button btnCancel;
    private ImageView imgAppUpdate;
    private TextView tvSubTitle;
    private TextView tvTitle;
    /**
     * Starts false and is read only by handleViewButton during onCreate.
     */
    private boolean forceUpdate;
    private final Activity activity;

    /**
     * True sends apply to the listener; false rewrites the texts and makes apply open the link
     * instead.
     */
    private boolean isOpenPs = true;

    public CustomAppUpdateDialog(Activity activity, CustomAppUpdateDialogListener listener) {
        super(activity);
        this.forceUpdate = false;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_app_update_dialog);

        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back press and outside taps cannot close it, so the buttons are the only way out. In
        // force mode, that leaves only apply.
        setCancelable(false);
        findView();
        loadView();
        listener();
    }

    private void findView(){
        tvTitle = findViewById(R.id.tv_title_app_update);
        tvSubTitle = findViewById(R.id.tv_subtitle_app_update);
        btnApply = findViewById(R.id.btn_app_update_apply);
        btnCancel = findViewById(R.id.btn_app_update_cancel);
        imgAppUpdate = findViewById(R.id.img_app_update);
    }

    private void loadView(){
        // Only the false case changes the texts; in the true case the layout's own texts stay.
        if (!isOpenPs){
            tvTitle.setText(activity.getString(R.string.cannot_find_ps));
            tvSubTitle.setText(activity.getString(R.string.detail_cannot_find_ps));
            btnApply.setText(activity.getString(R.string.open));
        }
        handleViewButton();
    }

    private void listener(){
        btnApply.setOnClickListener(view->{
            if (isOpenPs){
                listener.onApply();
            } else {
                // The link opens in a Custom Tab that shows the page title, and the listener is
                // not called in this branch.
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build();
                customTabsIntent.launchUrl(activity,
                        Uri.parse("https://drive.google.com/drive/u/1/folders/YOUR_FOLDER_ID"));
            }
            // Runs after either branch, so even in force mode the dialog closes once apply is
            // tapped.
            dismiss();
        });

        btnCancel.setOnClickListener(view -> {
            // The shared flag is cleared before the listener is notified, so onCancel already sees
            // it false.
            PeldavikConstant.APP_FORCE_UPDATE = false;
            listener.onCancel();
            dismiss();
        });
    }

    private void handleViewButton(){
        if (forceUpdate){
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    public interface CustomAppUpdateDialogListener{
        void onApply();
        void onCancel();
    }

    /**
     * Sets both this dialog's flag and the shared PeldavikConstant.APP_FORCE_UPDATE. This dialog
     * clears the shared flag only when cancel is pressed.
     */
    public void forceUpdate(boolean isForceUpdate){
        this.forceUpdate = isForceUpdate;
        PeldavikConstant.APP_FORCE_UPDATE = isForceUpdate;
    }

    public void setOpenPs(boolean openPs) {
        isOpenPs = openPs;
    }
}
