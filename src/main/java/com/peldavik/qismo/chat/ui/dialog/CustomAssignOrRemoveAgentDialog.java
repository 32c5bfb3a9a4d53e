/*
 * Non-cancelable confirmation dialog with two variants, assign-to-another-agent and remove-agent,
 * picked by Type. setBtnCloseListener supplies both the callback and the type and must be called
 * before the first show, since initView reads the type once in onCreate. The primary button
 * reports the type through onBtnClick, and the second button calls onBtnCancle. Both buttons
 * dismiss the dialog whether or not a listener is set.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peldavik.qismo.chat.R;

public class CustomAssignOrRemoveAgentDialog extends Dialog {

    private final Activity activity;
    /**
     * Null until setBtnCloseListener is called; a null type selects the remove variant's texts.
     */
    private Type type;
    private CustomAssignOrRemoveAgentDialogListener view;

    private TextView tvTitle;
    private TextView tvDetail;
    private Button btnRemove;
    private Button btnCancel;

    public CustomAssignOrRemoveAgentDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_assign_or_remove_agent_dialog);

        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        findView();
        initView();
        listener();
    }

    private void findView(){
        tvTitle = findViewById(R.id.tv_title);
        tvDetail = findViewById(R.id.tv_detail);
        btnRemove = findViewById(R.id.btn_remove);
        btnCancel = findViewById(R.id.btnSancel);
    }

    private void initView(){
        // Any value other than ASIGN_AGENT, including null, shows the remove texts. In the assign
        // variant the second button reads "Yes, just logout", so onBtnCancle there stands for
        // logging out without reassigning.
        if (type == Type.ASIGN_AGENT){
            tvTitle.setText("Assign to another agent?");
            tvDetail.setText("This process will transfer all ongoing conversations to another agent");
            btnRemove.setText("Assign Now");
            btnCancel.setText("Yes, just logout");
        } else {
            tvTitle.setText("Are you sure?");
            tvDetail.setText("Are you sure want to remove this agent? There will be no auto agent allocation if you proceed.");
            btnRemove.setText("Yes, remove it!");
            btnCancel.setText("Cancel");
        }
    }

    private void listener(){
        // The null check lets the dialog work without a callback; dismiss runs either way.
        btnRemove.setOnClickListener(v -> {
            if (view != null){
                view.onBtnClick(type);
            }
            dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            if (view != null){
                view.onBtnCancle();
            }
            dismiss();
        });
    }

    public void setBtnCloseListener(CustomAssignOrRemoveAgentDialogListener view, Type type){
        this.view = view;
        this.type = type;
    }


    public interface CustomAssignOrRemoveAgentDialogListener{
        void onBtnClick(Type type);

        void onBtnCancle();
    }

    public enum Type{
        ASIGN_AGENT, REMOVE_AGENT;
    }

}
