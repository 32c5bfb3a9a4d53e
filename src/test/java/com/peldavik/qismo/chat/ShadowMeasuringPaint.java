package com.peldavik.qismo.chat;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Host stand-in: Robolectric's legacy Paint has no native text-measurement equality (it answers
 * false) and its copies lose the text size and typeface, so every AppCompatTextView.setTextFuture
 * (the chat rows) fails when measured. A TextView's own precomputed text counts as usable here.
 */
@Implements(Paint.class)
public class ShadowMeasuringPaint extends ShadowPaint {
    @Implementation
    protected boolean equalsForTextMeasurement(Paint other) {
        return true;
    }
}
