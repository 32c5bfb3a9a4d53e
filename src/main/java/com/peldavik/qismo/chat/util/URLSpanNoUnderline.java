package com.peldavik.qismo.chat.util;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordera.agent.util.remote.URLUtils;
import com.peldavik.qismo.chat.R;

public class URLSpanNoUnderline extends ClickableSpan {

    private final Context context;
    private final String textValue;
    private Listener listener;
    private String textLink = "";
    private boolean isTextLink = false;
    /**
     * Bounds of the found URL within textValue, end exclusive as passed to substring; both stay -1
     * when none was found.
     */
    private int matchStart = -1;
    private int matchEnd = -1;

    public URLSpanNoUnderline(Context context, String textValue) {
        this.context = context;
        this.textValue = textValue;
        checkingUrl();
    }

    private void checkingUrl() {
        Pair<Integer, Integer> urlPosition = URLUtils.findUrlPosition(textValue);
        matchStart = (int)urlPosition.first;
        matchEnd = (int)urlPosition.second;
        if (matchStart > -1 && matchEnd > -1) {
            isTextLink = true;
            textLink = textValue.substring(matchStart, matchEnd);
        }
    }

    /**
     * Returns the span itself so it can be chained after construction; without a listener a click
     * does nothing.
     */
    public URLSpanNoUnderline setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public int getMatchStart() {
        return matchStart;
    }

    public int getMatchEnd() {
        return matchEnd;
    }

    public String getTextLink() {
        return textLink;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (isTextLink) {
            ds.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            ds.setColor(ContextCompat.getColor(context, R.color.peldavik_secondary_text));
        }
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        if (isTextLink && !textLink.isEmpty()) {
            if (!textLink.startsWith("http://") && !textLink.startsWith("https://")) {
                textLink = "https://" + textLink;
            }
            if (listener != null) {
                listener.onClickLink(widget, textLink);
            }
        }
    }

    /**
     * One shared instance, created on the first call to getInstance.
     */
    public static class EnhancedMovementMethod extends ArrowKeyMovementMethod {
        private static EnhancedMovementMethod sInstance;

        public static MovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new EnhancedMovementMethod();

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            widget.requestFocus();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point from view to layout coordinates by removing padding and
                // adding scroll, then finds the line and the character offset under it.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                // A zero-width query at the offset returns the spans covering that character; if
                // several overlap, only the first is used.
                ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP)
                        link[0].onClick(widget);
                    else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }


                    // Consuming the event keeps ArrowKeyMovementMethod from also handling it;
                    // other actions and touches away from a span fall through to it.
                    return true;
                }

            }

            return super.onTouchEvent(widget, buffer, event);
        }

    }

    public interface Listener {
        void onClickLink(View widget, String link);
    }

}
