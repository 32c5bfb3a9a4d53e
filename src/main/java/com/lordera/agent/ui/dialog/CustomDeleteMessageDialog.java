/*
 * A full-width, untitled yes/cancel dialog that confirms deleting messages. Cancel is wired in
 * onCreate. The yes button is wired only when onDeleteMessage is called, which runs the given
 * callback and then dismisses the dialog.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordera.agent.R;

public class CustomDeleteMessageDialog extends Dialog {

    private final Activity activity;
    private Button btnYes;
    private Button btnCancel;

    public CustomDeleteMessageDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_delete_message_dialog);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(null);
        findView();
        listener();
    }

    private void findView() {
        this.btnYes = findViewById(R.id.btn_yes);
        this.btnCancel = findViewById(R.id.btnCancel);
    }

    private void listener() {
        // Cancel closes the dialog without calling any delete callback.
        this.btnCancel.setOnClickListener(v -> dismiss());
    }

    /**
     * btnYes is assigned in onCreate, so this must be called after show(); calling it earlier
     * dereferences a null button. Each call replaces the previous callback.
     */
    public void onDeleteMessage(OnDeleteSelectedMessage listener) {
        this.btnYes.setOnClickListener(view -> {
            // The delete callback runs before dismiss().
            listener.onDelete();
            dismiss();
        });
    }

    public interface OnDeleteSelectedMessage{
        void onDelete();
    }
}
