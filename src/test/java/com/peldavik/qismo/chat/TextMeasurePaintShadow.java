package com.peldavik.qismo.chat;

import android.graphics.Paint;

import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Host stand-in: Robolectric's Paint shadow drops the text size and typeface when a Paint is copied and
 * leaves the native text-measurement comparison unset (always false), so a TextView refuses every
 * PrecomputedText (the chat bubbles set their text that way). This copies and compares the measuring
 * settings as Android does.
 */
@Implements(Paint.class)
public class TextMeasurePaintShadow extends ShadowPaint {
    @RealObject
    private Paint paint;

    @Override
    @Implementation
    protected void __constructor__(Paint other) {
        super.__constructor__(other);
        paint.setTextSize(other.getTextSize());
        paint.setTypeface(other.getTypeface());
    }

    @Implementation(minSdk = 28)
    protected boolean equalsForTextMeasurement(Paint other) {
        return paint.getTextSize() == other.getTextSize() && paint.getTextScaleX() == other.getTextScaleX()
                && paint.getTextSkewX() == other.getTextSkewX() && paint.getLetterSpacing() == other.getLetterSpacing()
                && paint.getFlags() == other.getFlags() && Objects.equals(paint.getTypeface(), other.getTypeface())
                && Objects.equals(paint.getTextLocales(), other.getTextLocales());
    }
}
