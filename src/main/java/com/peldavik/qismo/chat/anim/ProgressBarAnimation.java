/*
 * Animates a ProgressBar from its current progress to a target value, setting the progress on each
 * animation frame.
 */
package com.peldavik.qismo.chat.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from = 0.0f;
    private float to = 0.0f;

    public ProgressBarAnimation(ProgressBar progressBar, int durationMillis) {
        this.progressBar = progressBar;
        setDuration(durationMillis);
    }

    public ProgressBarAnimation updateRange(float to) {
        // The start value is read when this is called, so call it again before each restart of the
        // animation.
        this.from = progressBar.getProgress();
        this.to = to;
        return this;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear blend: from 20, to 80 and interpolatedTime 0.5 give 50; the int cast truncates,
        // so 49.9 shows as 49.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }
}
