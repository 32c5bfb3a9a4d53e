package com.peldavik.qismo.chat;

import android.graphics.Paint;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

import java.util.Objects;

/**
 * Host support (named in robolectric.properties): Robolectric's legacy Paint neither copies the text
 * attributes into a new Paint(Paint) nor compares them for text measurement (a native call that answers
 * false there), so from SDK 28 on a TextView refuses every PrecomputedText handed to it
 * (AppCompatTextView.setTextFuture, which the chat rows use). This copies and compares the text
 * attributes; native graphics keep their own Paint.
 */
@Implements(value = Paint.class, shadowPicker = PrecomputedTextPaint.Picker.class)
public class PrecomputedTextPaint extends ShadowPaint {
    @RealObject
    private Paint real;

    @Override
    @Implementation
    protected void __constructor__(Paint other) {
        super.__constructor__(other);
        if (other == null) return;
        real.setTextSize(other.getTextSize());
        real.setTextScaleX(other.getTextScaleX());
        real.setTextSkewX(other.getTextSkewX());
        real.setLetterSpacing(other.getLetterSpacing());
        real.setTypeface(other.getTypeface());
    }

    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected boolean equalsForTextMeasurement(Paint other) {
        return real.getTextSize() == other.getTextSize() && real.getTextScaleX() == other.getTextScaleX()
                && real.getTextSkewX() == other.getTextSkewX() && real.getLetterSpacing() == other.getLetterSpacing()
                && real.getFlags() == other.getFlags() && Objects.equals(real.getTypeface(), other.getTypeface());
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(PrecomputedTextPaint.class, ShadowNativePaint.class);
        }
    }
}
