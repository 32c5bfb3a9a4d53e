/*
 * Asks for a star rating in a full-width dialog anchored to the bottom of the screen. Submit is
 * enabled only once at least one star is set. Tapping it passes the rating to Listener.onSubmit
 * and then dismisses. "Not now" cancels, which reaches the same Listener through its
 * OnCancelListener side.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.content.ContextCompat;

import com.peldavik.qismo.chat.R;

public class CustomRatingDialog extends Dialog {

    private final Context context;
    private final Listener listener;
    private RatingBar ratingBar;
    private Button btnNotNow;
    private Button btnSubmit;

    public CustomRatingDialog(Context context, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // With a null listener no cancel callback is registered, and listener() later leaves every
        // control unwired.
        if (listener == null) return;
        // Listener extends OnCancelListener, so both cancel() from "Not now" and a back press
        // reach listener.onCancel.
        setOnCancelListener(listener);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);

        this.getWindow().setBackgroundDrawable(getBackground());
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gravity.BOTTOM pins the full-width window to the lower edge of the screen.
        this.getWindow().setGravity(Gravity.BOTTOM);

        findView();
        initView();
        listener();
    }

    private void findView() {
        ratingBar = findViewById(R.id.rating_bar);
        btnNotNow = findViewById(R.id.btn_not_now);
        btnSubmit = findViewById(R.id.btn_submit);
    }

    private void listener() {
        if (this.listener == null) return;

        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // A rating below 1.0, such as 0.0 after the stars are cleared, greys out and disables
            // Submit. A rating of 1.0 or more restores the enabled colors and background.
            if (rating < 1.0F) {
                btnSubmit.setEnabled(false);
                btnSubmit.setTextColor(ContextCompat.getColor(context, R.color.text_disable));
                btnSubmit.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_white_select));
            } else {
                btnSubmit.setEnabled(true);
                btnSubmit.setTextColor(ContextCompat.getColor(context, R.color.white));
                btnSubmit.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_button_intro));
            }
        });

        btnNotNow.setOnClickListener(view -> cancel());
        btnSubmit.setOnClickListener(view -> {

            // The rating is reported before dismissing. dismiss() does not fire the cancel
            // callback, so a submit produces only onSubmit.
            listener.onSubmit(context, ratingBar.getRating());
            dismiss();
        });

    }

    public Drawable getBackground() {
        return ContextCompat.getDrawable(context, R.drawable.bg_intro);
    }

    private void initView() {}

    public interface Listener extends DialogInterface.OnCancelListener {

        void onSubmit(Context context, float ratingCount);
    }
}
