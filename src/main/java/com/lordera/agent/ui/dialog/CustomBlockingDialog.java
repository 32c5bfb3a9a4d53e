/*
 * A confirmation dialog that asks whether to block or unblock a contact, depending on a Type
 * chosen before it is shown. onCreate looks up the views, then loadView sets the title, detail
 * text and which action button is visible. It also restyles the cancel button for each mode.
 * Tapping the visible action dismisses the dialog and reports "block" or "unblock" to the
 * listener, while cancel only dismisses it.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.R;

public class CustomBlockingDialog extends Dialog {

    /**
     * Used for string and colour lookups and as the dialog's context.
     */
    private final Activity activity;

    private Button btnCancle;
    private Button btnBlock;
    private Button btnUnblock;
    private TextView tvDetail;
    private TextView tvTitle;

    /**
     * Defaults to BLOCK when setType is never called.
     */
    private Type type = Type.BLOCK;
    /**
     * It is called without a null check, so it must not be null.
     */
    private final BlockingWaDialog listener;

    public CustomBlockingDialog(Activity activity, BlockingWaDialog listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * loadView reads this once, in onCreate, so the type must be set before the first show(); it
     * returns this for chaining.
     */
    public CustomBlockingDialog setType(Type type) {
        this.type = type;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_blocking_wa_dialog);
        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findView();
        loadView();
        listener();
    }

    private void findView() {
        this.tvDetail = findViewById(R.id.tv_detail);
        this.tvTitle = findViewById(R.id.tv_title);
        this.btnBlock = findViewById(R.id.btn_block);
        this.btnUnblock = findViewById(R.id.btn_unblock);
        this.btnCancle = findViewById(R.id.btnCancel);
    }

    private void loadView() {
        // Any value other than BLOCK, which currently means UNBLOCK, takes the unblock branch.
        if (type == Type.BLOCK) {
            tvTitle.setText("Block contact?");
            tvDetail.setText(activity.getString(R.string.blockingText));

            btnBlock.setVisibility(View.VISIBLE);
            btnUnblock.setVisibility(View.GONE);

            // In block mode, cancel is drawn as a filled button with white text; in unblock mode
            // it becomes a ripple button with primary-colour text.
            btnCancle.setTextColor(ContextCompat.getColor(activity, R.color.white));
            btnCancle.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_button));
        } else {
            tvTitle.setText("Unblock contact?");
            tvDetail.setText(activity.getString(R.string.unblockingText));

            btnBlock.setVisibility(View.GONE);
            btnUnblock.setVisibility(View.VISIBLE);


            btnCancle.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_ripple));
            btnCancle.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    private void listener() {
        btnBlock.setOnClickListener(v -> {
            // The dialog dismisses first, then the listener receives a plain string, "block" or
            // "unblock", not the Type enum.
            dismiss();
            listener.onClickBlockWa("block");
        });

        btnUnblock.setOnClickListener(v -> {
            dismiss();
            listener.onClickBlockWa("unblock");
        });

        // Cancel only dismisses and never notifies the listener.
        btnCancle.setOnClickListener(v -> dismiss());
    }


    public enum Type {
        BLOCK,UNBLOCK
    }
    public interface BlockingWaDialog{
        void onClickBlockWa(String type);
    }

}
