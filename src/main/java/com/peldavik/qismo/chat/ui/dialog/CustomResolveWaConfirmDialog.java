/*
 * Asks the user to confirm resolving a chat channel, or to confirm cancelling a resolve, in a
 * single dialog. Each showDialog call sets the texts and the button roles. The chosen button
 * dismisses the dialog and then reports the channel id to ResolveWaConfirmView.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavik.qismo.chat.R;

public class CustomResolveWaConfirmDialog extends Dialog {
    private final Activity activity;
    /**
     * This is the callback target. The click lambdas name their parameter view, which shadows this
     * field, so they reach the field as this.view.
     */
    private final ResolveWaConfirmView view;
    private Button btnResolve;
    private Button btnCancle;
    private TextView tvTitle;
    private TextView tvDetail;

    public CustomResolveWaConfirmDialog(Activity activity, ResolveWaConfirmView resolveWaConfirmView) {
        super(activity);
        this.activity = activity;
        this.view = resolveWaConfirmView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_bulk_resolve_wa_confirmation_dialog);

        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Only the views are looked up here; the texts and listeners are set later by showDialog.
        findView();
    }

    private void findView() {
        btnResolve = findViewById(R.id.btn_resolve);
        btnCancle = findViewById(R.id.btnSancel);
        tvTitle = findViewById(R.id.tv_title);
        tvDetail = findViewById(R.id.tv_detail);
    }

    public void showDialog(int channelId, boolean isResolveTitle, boolean isCancleResolve) {
        // show() comes first because the views are found in onCreate, which Dialog runs on the
        // first show. The texts are set right after.
        show();
        // isResolveTitle is checked first, so when both flags are true the "another channel" texts
        // are shown. The listeners below depend on isCancleResolve alone.
        if (isResolveTitle) {
            tvTitle.setText("Resolve another channel");
            // Only this detail text comes from a string resource; the other labels are fixed
            // English strings.
            tvDetail.setText(activity.getString(R.string.wa_resolve_another_channel));
            btnResolve.setText("Yes, resolve this channel");
            btnCancle.setText("No, I think later");
        } else if (isCancleResolve) {
            tvTitle.setText("Resolve cancelation");
            tvDetail.setText("Are you want to cancel the resolving process?");
            btnResolve.setText("Let me think again");
            btnCancle.setText("Cancel resolved");
        } else {
            tvTitle.setText("Resolve this channel");
            tvDetail.setText("Are you sure want to resolve this channel?");
            btnResolve.setText("Yes, resolve this channel");
            btnCancle.setText("No, I think later");
        }
        // In the cancel variant the button roles swap. btnResolve ("Let me think again") only
        // closes. btnCancle ("Cancel resolved") closes and reports the cancel for this channel.
        if (isCancleResolve) {
            btnResolve.setOnClickListener(view -> dismiss());
            btnCancle.setOnClickListener(view -> {
                dismiss();
                // dismiss() runs before the callback, so the dialog is already closing when the
                // view reacts.
                this.view.onCancleResolveWaClick(channelId);
            });
        } else {
            // Listeners are reassigned on every call, so each click reports the channel id passed
            // most recently.
            btnResolve.setOnClickListener(view -> {
                dismiss();
                this.view.onResolveWaClick(channelId);
            });
            btnCancle.setOnClickListener(view -> dismiss());
        }
    }

    public interface ResolveWaConfirmView {
        void onResolveWaClick(int channelId);
        void onCancleResolveWaClick(int channelId);
    }
}
