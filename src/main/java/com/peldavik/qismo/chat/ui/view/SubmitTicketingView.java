/*
 * Frame that inflates a fixed layout holding a title and a tappable button text, then exposes
 * chained setters for both texts and for the button's click handler. Every constructor ends in
 * initView, so both text views are looked up before any setter can run.
 */
package com.peldavik.qismo.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peldavik.qismo.chat.R;

public class SubmitTicketingView extends FrameLayout {

    private TextView textTitle;
    private TextView textButton;

    public SubmitTicketingView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public SubmitTicketingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SubmitTicketingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SubmitTicketingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }


    private void initView(Context context){
        // Inflating with this as the root attaches the layout's views to this frame and returns
        // the frame, so the lookups below search its new children.
        View view = inflate(context, R.layout.submit_ticketing_layout, this);
        textTitle = view.findViewById(R.id.tv_title);
        // Both ids must exist in the inflated layout; otherwise the field stays null and the
        // matching setter throws a NullPointerException.
        textButton = view.findViewById(R.id.tv_button);
    }

    public SubmitTicketingView setTextTitle(String text){
        this.textTitle.setText(text);
        return this;
    }

    public SubmitTicketingView setTextButton(String text){
        this.textButton.setText(text);
        return this;
    }

    public SubmitTicketingView onClick(OnClickListener listener){
        // Only the button text receives the listener, so taps elsewhere in the view are not
        // handled here.
        this.textButton.setOnClickListener(listener);
        return this;
    }


}
