/*
 * Shows a title-less, full-width dialog with one text field for base URLs, prefilled from the
 * value given to setPreviewUrls. When the submit button is pressed, the dialog checks the text and
 * reports the result to the View callback passed to the constructor. Empty or malformed input
 * produces an error message; accepted input is passed on and the dialog is then dismissed. The
 * close button dismisses the dialog without calling back.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.peldavik.qismo.chat.R;

import java.util.Objects;

public class InputBaseUrlDialog extends Dialog {
    private final Context context;
    private AppCompatImageView btnClose;
    private AppCompatEditText etInputUrls;
    private AppCompatButton btnInputUrls;
    /**
     * Defaults to empty, so the field starts blank when setPreviewUrls is never called.
     */
    private String baseUrls = "";
    private final View view;

    public InputBaseUrlDialog(Context context, View view) {
        super(context);
        this.context = context;
        this.view = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_base_url);

        // Clearing the window background lets the layout draw its own shape instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findView();
        initView();
        listener();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        etInputUrls = findViewById(R.id.etInputUrls);
        btnInputUrls = findViewById(R.id.btnInputUrls);
    }

    /**
     * Reads baseUrls only once, during onCreate, so setPreviewUrls affects the field only if it is
     * called before the dialog is first shown.
     */
    private void initView() {
      etInputUrls.setText(baseUrls);
    }

    private void listener() {
        btnClose.setOnClickListener(v -> dismiss());

        btnInputUrls.setOnClickListener(v -> {
            saveInputUrls();
        });
    }

    /**
     * Returns this so the call can be chained between construction and show().
     */
    public InputBaseUrlDialog setPreviewUrls(String baseUrls) {
        this.baseUrls = baseUrls;
        return this;
    }

    private void saveInputUrls() {
        String urls = Objects.requireNonNull(etInputUrls.getText()).toString();
        if (urls.isEmpty()) {
           view.onInputUrlsError("The urls can't be empty!");
        }else {
            if (!URLUtil.isValidUrl(urls)) {
                view.onInputUrlsError("Your input urls not valid");
            } else {
                view.onCustomInputUrls(urls);
                dismiss();
            }
        }
    }

    /**
     * Receives the result of each submit; exactly one of its two methods is called per press.
     */
    public interface View {
        void onInputUrlsError(String error);
        void onCustomInputUrls(String urls);
    }
}
