/*
 * A bottom-anchored, full-width dialog that shows a title and a scrollable description, closed by
 * a single button. The title and description are stored by their setters and applied once, in
 * onCreate, so they must be set before the first show().
 */
package com.lordera.agent.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lordera.agent.R;

public class CustomInfoDialog extends Dialog {

    private ImageView btnClose;
    private TextView tvInfoTitle;
    private TextView tvInfo;

    /**
     * Both fields start empty, and loadView treats empty as "not provided".
     */
    private String description = "";
    private String title = "";

    private Context context;

    public CustomInfoDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * This is an overload taking String, so calls with a String use it; it only stores the value
     * and does not touch the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_wa_message_template_info_dialog);
        setWindowDialog();
        findView();
        loadView();
        listener();
    }

    private void setWindowDialog() {
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(null);
        // Places the dialog at the bottom of the screen instead of centring it.
        this.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void findView() {
        this.tvInfo = findViewById(R.id.tv_info);
        this.tvInfoTitle = findViewById(R.id.tv_info_title);
        this.btnClose = findViewById(R.id.btn_close);
    }

    private void listener() {
        this.btnClose.setOnClickListener(view -> dismiss());
        // Lets a description longer than the text view scroll inside it.
        tvInfo.setMovementMethod(new ScrollingMovementMethod());
    }

    private void loadView() {
        // Both values must be non-empty; if either is empty, neither is applied and the layout's
        // default texts stay. A null value would throw here.
        if (!title.equals("") && !description.equals("")){
            this.tvInfoTitle.setText(title);
            this.tvInfo.setText(description);
        }
    }
}
