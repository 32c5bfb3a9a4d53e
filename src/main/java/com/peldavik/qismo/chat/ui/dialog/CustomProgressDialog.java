/*
 * Shows a full-width, untitled loading dialog with a fixed "please wait" message and an
 * indeterminate spinner. The spinner is tinted with progressColor when that field holds a value.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavik.qismo.chat.R;

public class CustomProgressDialog extends Dialog {

    private Activity activity;
    private TextView tvMessage;
    private ProgressBar progressLoading;
    private Integer progressColor = null;
    private Integer titleColor = null;

    public CustomProgressDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);

        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        findView();
        initView();
    }

    private void findView() {
        tvMessage = findViewById(R.id.tv_message_progress);
        progressLoading = findViewById(R.id.progressLoading);
    }

    private void initView() {
        // The message comes from a string resource and is the same for every caller.
        tvMessage.setText(R.string.please_wait);
        // Only a non-null color tints the spinner. SRC_ATOP paints the color over the spinner's
        // own shape. With no color, the drawable keeps its default look.
        if (progressColor != null) {
            progressLoading.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
            progressLoading.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
        }
    }
}
