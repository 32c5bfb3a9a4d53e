/*
 * A Scroller that ignores any requested duration and runs each scroll started through either
 * startScroll overload for a fixed 1000 ms.
 */
package com.lordera.agent.ui.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class IntroScroller extends Scroller {

    private final int duration = 1000;

    public IntroScroller(Context context) {
        super(context);
    }

    public IntroScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public IntroScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // this.duration selects the field, so the caller's duration argument is ignored.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
