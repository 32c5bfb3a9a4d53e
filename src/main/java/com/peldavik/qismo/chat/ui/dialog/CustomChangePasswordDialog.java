/*
 * Change-password form with three fields and an error label under each. Typing into a field hides
 * its label, and tapping save reruns every check from scratch. The listener is called only when
 * all checks pass. Within this class only cancel calls dismiss, so closing after a successful save
 * is up to the listener.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peldavik.qismo.chat.R;

public class CustomChangePasswordDialog extends Dialog {
    private final Context context;
    /**
     * Must be non-null, since it is called without a check once validation passes.
     */
    private final CustomChangePasswordDialog.CustomChangePasswordDialogListener view;

    private Button btnCancel;
    private Button btnSave;
    private EditText etOldPass;
    private EditText etNewPass;
    private EditText etRepeateNewPass;

    private TextView tvOldEmpty;
    private TextView tvNewEmpty;
    private TextView tvRepeateNewEmpty;

    public CustomChangePasswordDialog(Context context, CustomChangePasswordDialogListener view) {
        super(context);
        this.context = context;
        this.view = view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_change_password_dialog);

        setWindowDialog();

        findView();
        listener();
    }

    private void setWindowDialog(){
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(null);
    }

    private void findView(){
        btnCancel = findViewById(R.id.btnSancel);
        btnSave = findViewById(R.id.btn_save);
        etOldPass = findViewById(R.id.et_old_password);
        etNewPass = findViewById(R.id.et_new_password);
        etRepeateNewPass = findViewById(R.id.et_repeat_new_password);

        tvOldEmpty = findViewById(R.id.tv_old_pass_empty);
        tvNewEmpty = findViewById(R.id.tv_new_pass_empty);
        tvRepeateNewEmpty = findViewById(R.id.tv_repeate_new_pass_empty);
    }

    private void listener() {
        // Cancel discards the input without notifying the listener.
        btnCancel.setOnClickListener(view -> dismiss());

        btnSave.setOnClickListener(view -> {
            saveChangePasswordData();
        });

        textOnChangeListener();
    }

    /**
     * Each watcher only hides its label once its field has text; it never shows a label. Clearing
     * a field again leaves the label hidden until the next save.
     */
    private void textOnChangeListener() {
        etOldPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    tvOldEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    tvNewEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etRepeateNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    tvRepeateNewEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void saveChangePasswordData(){
        // All labels are reset first, so errors from an earlier attempt do not linger on fields
        // that are now valid.
        tvOldEmpty.setVisibility(View.GONE);
        tvNewEmpty.setVisibility(View.GONE);
        tvRepeateNewEmpty.setVisibility(View.GONE);

        boolean isValidate = true;
        // The empty checks compare the raw text, so a field holding only spaces counts as filled.
        // The old-password label keeps the text from its layout.
        if (etOldPass.getText().toString().equals("")) {
            isValidate = false;
            tvOldEmpty.setVisibility(View.VISIBLE);
        }

        // The new and repeat labels get their text set here because later checks reuse the same
        // labels with other messages.
        if (etNewPass.getText().toString().equals("")) {
            isValidate = false;
            tvNewEmpty.setText("This field is required.");
            tvNewEmpty.setVisibility(View.VISIBLE);
        }

        if (etRepeateNewPass.getText().toString().equals("")) {
            isValidate = false;
            tvRepeateNewEmpty.setText("This field is required.");
            tvRepeateNewEmpty.setVisibility(View.VISIBLE);
        }

        // Applies only to a non-empty new password, so the two messages on this label never
        // compete. For example, "abc12" (5 characters) shows the at-least-6 message, while
        // "abc123" passes.
        if (etNewPass.getText().toString().length() < 6 && !etNewPass.getText().toString().equals("")) {
            isValidate = false;
            tvNewEmpty.setText("Please enter at least 6 characters.");
            tvNewEmpty.setVisibility(View.VISIBLE);
        }
        // Checked only when the new password is non-empty. For example, with new = "abc123" and
        // repeat empty, this check also fails, and its message replaces "This field is required."
        // on the repeat label.
        if (!etRepeateNewPass.getText().toString().equals(etNewPass.getText().toString())
                && !etNewPass.getText().toString().equals("")) {
            isValidate = false;
            tvRepeateNewEmpty.setText("Please enter the same value again.");
            tvRepeateNewEmpty.setVisibility(View.VISIBLE);
        }

        // Reached only when all three fields are non-empty, the new password has at least 6
        // characters, and the repeat matches it.
        if (isValidate) {
            view.onClickPasswordChange(etOldPass.getText().toString(),
                    etNewPass.getText().toString(),
                    etNewPass.getText().toString());
        }
    }

    public interface CustomChangePasswordDialogListener{
        void onClickPasswordChange(String oldPass, String newPass, String repeatePass);
    }
}
