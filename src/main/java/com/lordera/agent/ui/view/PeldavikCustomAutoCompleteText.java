/*
 * An autocomplete field that tells an optional KeyboardListener about keyboard state from focus
 * changes and from the back key. It also offers suggestions at any text length, including empty
 * text.
 */
package com.lordera.agent.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class PeldavikCustomAutoCompleteText extends AppCompatAutoCompleteTextView {

    public PeldavikCustomAutoCompleteText(Context context) {
        super(context);
    }

    public PeldavikCustomAutoCompleteText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeldavikCustomAutoCompleteText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Optional, so each callback checks it for null first.
     */
    KeyboardListener listener;
    public AdapterView.OnItemClickListener onItemClickListener;

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Reports open on focus gain and closed on focus loss.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null)
            listener.onStateChanged(this, focused);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Only the release of the back key counts, so one press reports once. The event still goes
        // to super, so the IME handles it normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null)
                listener.onStateChanged(this, false);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public interface KeyboardListener {
        void onStateChanged(PeldavikCustomAutoCompleteText autoCompleteText, boolean isOpen);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering and the dropdown start with zero characters typed,
        // whatever the threshold.
        return true;
    }
}
