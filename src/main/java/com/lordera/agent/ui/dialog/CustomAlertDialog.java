/*
 * A full-width, untitled dialog with one icon, a title, a message and a single close button. The
 * isSuccess, isFailed, isInfo and customInfo methods each call show(), then fill the icon, tint,
 * title and message. show() runs onCreate on the first call, which looks up the views, so the
 * fields are set afterwards. Button text and background passed to setButton are stored and applied
 * once, inside onCreate. Pressing the button notifies the optional close listener and then
 * dismisses the dialog.
 */
package com.lordera.agent.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lordera.agent.R;

public class CustomAlertDialog extends Dialog {

    private Button btnAlert;
    private ImageView ivContent;

    private TextView tvTitle;
    private TextView tvContent;

    /**
     * These two values are only read in initView, so they must be set before the first show().
     */
    private String buttonText;
    private Drawable buttonBackground;

    /**
     * Kept for the colour lookups and for the activity-state check in isValidContext.
     */
    private Context context;

    public CustomAlertDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Optional; it is null-checked before each use.
     */
    private CustomAlertDialogListener closeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog);
        // Removing the window background lets the layout's own background show alone; the next
        // line stretches the dialog to full width.
        this.getWindow().setBackgroundDrawable(null);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view lookup must run first, because initView and listener both dereference the found
        // views.
        findView();
        initView();
        listener();
    }

    private void initView() {
        // Null or empty text keeps the label defined in the layout.
        if (buttonText != null && !buttonText.isEmpty()) {
            btnAlert.setText(buttonText);
        }
        if(this.buttonBackground != null) {
            btnAlert.setBackground(buttonBackground);
        }
    }

    private void findView() {
        this.tvTitle = findViewById(R.id.tv_title_alert);
        this.tvContent = findViewById(R.id.tv_content_alert);
        this.btnAlert = findViewById(R.id.btn_alert);
        this.ivContent = findViewById(R.id.iv_content);
    }

    private void listener() {
        btnAlert.setOnClickListener(v -> {
            // The callback runs before dismiss(), so it can still read the dialog's views.
            if (closeListener !=null) closeListener.onBtnClickClose();
            dismiss();
        });
    }

    public void setBtnCloseListener(@Nullable CustomAlertDialogListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * This only takes effect after onCreate has assigned btnAlert; before that it silently does
     * nothing.
     */
    public void setTextBtnClose(String textBtnClose) {
        if (textBtnClose != null && this.btnAlert != null){
            this.btnAlert.setText(textBtnClose);
        }
    }

    /**
     * Returns this so it can be chained with a constructor call, for example new
     * CustomAlertDialog(ctx).setButton("OK", bg).isInfo(msg).
     */
    public CustomAlertDialog setButton(String text, Drawable drawable) {
        this.buttonText = text;
        this.buttonBackground = drawable;
        return this;
    }


    public void isSuccess(String message) {
        // When the check fails, nothing is shown and the message is dropped without any signal to
        // the caller.
        if (isValidContext()) {
            // show() goes first so that onCreate has already bound ivContent, tvTitle and
            // tvContent before they are used.
            show();
            this.ivContent.setImageResource(R.drawable.ic_sucess);
            this.ivContent.setColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            this.tvTitle.setText("Success");
            this.tvContent.setText(message);
        }

    }

    public void isFailed(String message) {
        if (isValidContext()) {
            show();
            this.ivContent.setImageResource(R.drawable.ic_circle_close);
            this.ivContent.setColorFilter(ContextCompat.getColor(this.context, R.color.red), PorterDuff.Mode.SRC_IN);
            this.tvTitle.setText("Failed");
            this.tvContent.setText(message);
        }

    }

    public void isInfo(String message) {
        if (isValidContext()) {
            show();
            this.ivContent.setImageResource(R.drawable.ic_info_outline);
            this.ivContent.setColorFilter(ContextCompat.getColor(this.context, R.color.info_color), PorterDuff.Mode.SRC_IN);
            this.tvTitle.setText("Info");
            this.tvContent.setText(message);
        }

    }

    /**
     * The type selects the icon tint: 1 is green, 2 is the info colour, 3 is red and any other
     * value is orange. For example, type 0 gives orange. The icon and title come from the caller.
     */
    public void customInfo(int type, int icon, String title, String message) {
        if (isValidContext()) {
            show();
            this.ivContent.setImageResource(icon);
            if (type == 1) {
                this.ivContent.setColorFilter(ContextCompat.getColor(this.context,R.color.peldavik_green), PorterDuff.Mode.SRC_IN);
            }else if (type == 2){
                this.ivContent.setColorFilter(ContextCompat.getColor(this.context,R.color.info_color), PorterDuff.Mode.SRC_IN);
            }else if (type == 3){
                this.ivContent.setColorFilter(ContextCompat.getColor(this.context,R.color.peldavik_red), PorterDuff.Mode.SRC_IN);
            }else {
                this.ivContent.setColorFilter(ContextCompat.getColor(this.context,R.color.orangeIcon), PorterDuff.Mode.SRC_IN);
            }
            this.tvTitle.setText(title);
            this.tvContent.setText(message);
        }
    }

    public interface CustomAlertDialogListener {
        void onBtnClickClose();
    }

    // Only show when the hosting activity is still alive and the dialog is not already visible
    private boolean isValidContext() {
        // Because of the isShowing() term, a second call while the dialog is visible is ignored
        // and the current text stays.
        return context instanceof AppCompatActivity &&
                (!((AppCompatActivity) context).isFinishing() && !((AppCompatActivity) context).isDestroyed() && !isShowing());
    }

}
