/*
 * A full-width, untitled dialog asking the user to confirm leaving a room. Continue runs an
 * optional ActionEmpty callback, then dismisses; cancel only dismisses.
 */
package com.lordera.agent.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.lordera.agent.R;
import com.lordera.agent.common.ActionEmpty;

public class CustomLeaveRoomAgent extends Dialog {

    private Button btnContinue;
    private Button btnCancel;

    /**
     * Optional; it is read at click time, so it can be set before or after show().
     */
    private ActionEmpty listener;

    public CustomLeaveRoomAgent(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_leave_room_agent);
        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findView();
        listener();

    }

    private void findView() {
        this.btnContinue = findViewById(R.id.btn_continue);
        this.btnCancel = findViewById(R.id.btnCancel);
    }

    private void listener() {

        this.btnCancel.setOnClickListener(v -> dismiss());
        // The callback, if present, runs before dismiss().
        this.btnContinue.setOnClickListener(v -> {
            if(listener != null) listener.call();
            dismiss();
        });
    }

    /**
     * Returns this so that it can be chained with the constructor before show().
     */
    public CustomLeaveRoomAgent setListener(ActionEmpty listener) {
        this.listener = listener;
        return this;
    }
}
