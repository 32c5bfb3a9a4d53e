/*
 * Collects the text, clickable range, click action and look through chained setters into mutable
 * fields, and create turns them into a SpannableString set on the target TextView. textToSpan
 * resets every field, so it must come first on each use. create only reads the fields, and the
 * span it builds copies the values it needs.
 */
package com.lordera.agent.util.text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Builds a text with one clickable part and puts it into a TextView:
 * {@code textToSpan(text).setAction(..).spanLength(start, end).spanColor(..).viewTarget(tv).create()}.
 * The instance can be reused; textToSpan starts a new text.
 */
public class ClickableTextUtils {

    private String text = "";
    private Runnable action;
    private int start = -1;
    private int end = -1;
    /**
     * Null keeps the link color that the base ClickableSpan drawing gives.
     */
    private Integer color;
    private boolean underline = false;
    private int style = Typeface.NORMAL;
    private TextView target;

    public ClickableTextUtils textToSpan(String text) {
        // Null becomes empty so the length check in create stays valid.
        this.text = text != null ? text : "";
        this.action = null;
        this.start = -1;
        this.end = -1;
        this.color = null;
        this.underline = false;
        this.style = Typeface.NORMAL;
        this.target = null;
        return this;
    }

    public ClickableTextUtils setAction(Runnable action) {
        this.action = action;
        return this;
    }

    /**
     * The clickable part runs from start (inclusive) to end (exclusive).
     */
    public ClickableTextUtils spanLength(int start, int end) {
        // Not checked here; create ignores an invalid range.
        this.start = start;
        this.end = end;
        return this;
    }

    public ClickableTextUtils spanColor(int color) {
        this.color = color;
        return this;
    }

    public ClickableTextUtils setUnderscore() {
        this.underline = true;
        return this;
    }

    /**
     * A Typeface style such as Typeface.BOLD.
     */
    public ClickableTextUtils setStyle(int style) {
        this.style = style;
        return this;
    }

    public ClickableTextUtils viewTarget(TextView target) {
        this.target = target;
        return this;
    }

    /**
     * A range outside the text leaves the text plain.
     */
    public void create() {
        if (target == null) return;
        SpannableString spannable = new SpannableString(text);
        // Example: for "Tap here" (length 8), (4, 8) makes "here" clickable, while (4, 9) or (4,
        // 4) fail the check and the text stays plain.
        if (start >= 0 && end <= text.length() && start < end) {
            // Copies to locals so a later textToSpan on the same instance cannot change what an
            // already shown span does or looks like.
            final Runnable onClick = action;
            final Integer linkColor = color;
            final boolean isUnderline = underline;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (onClick != null) onClick.run();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    if (linkColor != null) ds.setColor(linkColor);
                    // The base call turns underlining on; this line keeps it only after
                    // setUnderscore.
                    ds.setUnderlineText(isUnderline);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style != Typeface.NORMAL) {
                spannable.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Without a movement method the TextView does not deliver clicks to the span.
            target.setMovementMethod(LinkMovementMethod.getInstance());
        }
        target.setText(spannable);
    }
}
