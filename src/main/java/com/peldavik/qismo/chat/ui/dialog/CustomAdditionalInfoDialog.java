/*
 * Dialog for entering or editing a key/value user property. It only collects the two texts and
 * forwards button presses to the AdditionalInfoDialog callback, which decides what to save and
 * when to close. Views are bound in onCreate, which runs on the first show, so setDataItem must be
 * called after the dialog is shown or the fields are still null. setDataItem switches the dialog
 * to edit mode by showing the edit button and hiding save, and the edit callback gets back the
 * position passed in.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.lordera.agent.data.model.userinfo.UserPropertiesItem;
import com.lordera.agent.util.config.KeyboardUtil;
import com.peldavik.qismo.chat.R;

public class CustomAdditionalInfoDialog extends Dialog {
    private final AdditionalInfoDialog dialog;
    private final Activity activity;
    /**
     * Index handed back to onClickEditDialog. It stays 0 until setDataItem supplies one.
     */
    private int position = 0;

    private EditText title;
    private EditText description;
    private Button btnEdit;
    private Button btnSave;
    public CustomAdditionalInfoDialog(Activity activity, AdditionalInfoDialog dialog) {
        super(activity);
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_additional_info_dialog);
        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        findView();
        loadView();
        listener();
    }

    private void loadView() {
        title.setText("");
        title.setText("");
    }

    private void findView() {
        title = findViewById(R.id.et_title);
        description = findViewById(R.id.et_description);
        btnEdit = findViewById(R.id.btn_edit);
        btnSave = findViewById(R.id.btn_save);
    }

    public void setDataItem(int position, UserPropertiesItem item){
        this.position = position;
        title.setText(item.getKey());
        description.setText(item.getValue());

        btnEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
    }

    private void listener() {
        // None of the three buttons dismisses the dialog here; closing is left to the callback.
        findViewById(R.id.btnSancel).setOnClickListener(view -> {
            hideKeyboard(view);
            dialog.onClickCancelDialog();
        });

        btnSave.setOnClickListener(view -> {
            hideKeyboard(view);
            final String desc = description.getText().toString();
            final String dataTitle = title.getText().toString();

            // Arguments go description first, then title, matching the interface's parameter
            // order.
            dialog.onClickSaveDialog(desc, dataTitle);
        });

        btnEdit.setOnClickListener(view -> {
            hideKeyboard(view);
            final String desc = description.getText().toString();
            final String dataTitle = title.getText().toString();

            dialog.onClickEditDialog(position, desc, dataTitle);
        });

    }

    /**
     * Hides the soft keyboard through the host activity for the tapped view, before each callback
     * runs.
     */
    private void hideKeyboard(View view){
        KeyboardUtil.hideKeyboard(activity, view);
    }

    public interface AdditionalInfoDialog {
        void onClickSaveDialog(String description, String title);
        void onClickEditDialog(int position,String description, String title);
        void onClickCancelDialog();
    }
}
