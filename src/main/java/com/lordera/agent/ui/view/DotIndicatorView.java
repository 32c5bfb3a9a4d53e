/*
 * Draws a row of round dots plus one extra selection dot laid over them, and moves the selection
 * dot to mark the current page. setSize, setSpacing and the colours must be called before
 * setCount. setCount builds the drawables, rebuilds the dot children, adds the selection dot last
 * and drops any springs. setPosition jumps the selection dot to a dot. setPositionWithAnim
 * stretches its width with a spring, and also slides it left when moving backward, then snaps it
 * onto the target when the width spring ends.
 */
package com.lordera.agent.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class DotIndicatorView extends FrameLayout {

    /**
     * currentDotView and targetDotView are dot children at the old and new positions.
     * selectionDotView is the last child, added by setCount.
     */
    private View currentDotView, targetDotView, selectionDotView;
    private Drawable dotSelected, dotUnselected;
    private SpringAnimation springWidth, springX;
    private final String SPRING_NAME = "dotWidth";

    /**
     * dotSize and dotSpacing are in pixels after conversion. movementWidth is the width the
     * selection dot stretches to during an animated move.
     */
    private int dotSize, dotSpacing = 0, selectedColor, unselectedColor, currentPosition = 0, movementWidth = 0;

    public DotIndicatorView(Context context) {
        super(context);
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSpacing(int dotSpacing) {
        // Converts dp to pixels by truncation. For example, 4dp at density 2.5 becomes 10px.
        this.dotSpacing = dpToPx(dotSpacing, getContext().getResources().getDisplayMetrics());
    }

    public void setSize(int dotSize) {
        this.dotSize = dpToPx(dotSize, getContext().getResources().getDisplayMetrics());
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
    }

    public void setPosition(int position) {
        // Needs setCount first, and position must lie between 0 and count minus 1 so that
        // getChildAt returns a dot.
        currentDotView = getChildAt(position);
        selectionDotView.setX(currentDotView.getX());
        currentPosition = position;
    }

    public void setPositionWithAnim(int position) {
        targetDotView = getChildAt(position);
        createAnim();
        // Moving right, the selection dot keeps its x and widens toward the target. Moving left,
        // its x also springs to the target so the stretch grows leftward.
        springWidth.animateToFinalPosition(movementWidth);
        if (currentPosition > position)
            springX.animateToFinalPosition(targetDotView.getX());

        currentPosition = position;
        currentDotView = targetDotView;
    }

    public void setCount(int count) {
        // The springs are cancelled and dropped so that createAnim rebuilds them for the new
        // selection view.
        if (springWidth != null) springWidth.cancel();
        if (springX != null) springX.cancel();
        springWidth = null;
        springX = null;
        // The drawables are built here from the current size and colours. Calling the setters
        // after setCount leaves existing dots unchanged.
        dotSelected = drawCircle(selectedColor);
        dotUnselected = drawCircle(unselectedColor);

        drawDotChild(count);

        selectionDotView = new View(getContext());
        selectionDotView.setBackground(dotSelected);
        // Added last so the selection dot is drawn over the unselected dots.
        addView(selectionDotView, new LayoutParams(dotSize, dotSize));
        currentDotView = getChildAt(0);
        // Example: with 10px dots and 5px spacing, the dot pitch is 20px and movementWidth is
        // 30px, covering one dot's left edge to its neighbour's right edge.
        movementWidth = (2 * dotSize) + (2 * dotSpacing);
    }

    //draw dots as child
    private void drawDotChild(int dotCount) {
        float posX = 0;

        removeAllViews();
        for (int i = 0; i < dotCount; i++) {
            View dotView = new View(getContext());
            dotView.setX(posX);
            dotView.setBackground(dotUnselected);
            addView(dotView, new LayoutParams(dotSize, dotSize));

            // Each dot sits dotSize plus twice the spacing to the right of the previous one.
            posX += dotSize + dotSpacing * 2;
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // The width includes trailing spacing after the last dot: three 10px dots with 5px spacing
        // give 60px. Layout params must already exist.
        params.width = (int) posX;
        setLayoutParams(params);
        requestLayout();
    }

    //render circle view
    private GradientDrawable drawCircle(int backgroundColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // A radius of half the size makes a square dot a circle, and a stretched dot a pill.
        gd.setCornerRadius(dotSize >> 1);
        gd.setColor(backgroundColor);
        return gd;
    }

    //initialize animation
    private void createAnim() {
        // Springs are built on the first animated move after each setCount.
        if (springWidth == null || springX == null) {
            springWidth = new SpringAnimation(selectionDotView, new FloatPropertyCompat<View>(SPRING_NAME) {

                @Override
                public float getValue(View object) {
                    return selectionDotView.getLayoutParams().width;
                }

                @Override
                public void setValue(View object, float value) {
                    // The width in pixels is written straight into the layout params, then a
                    // layout pass is requested.
                    selectionDotView.getLayoutParams().width = (int) value;
                    selectionDotView.requestLayout();
                }
            });

            // The final position 0 here is replaced by animateToFinalPosition. When the spring
            // ends, the listener snaps the dot onto the target and restores its width to dotSize,
            // which collapses the stretch.
            springWidth.setSpring(new SpringForce(0).setDampingRatio(.75f).setStiffness(200)).addEndListener((animation, canceled, value, velocity) -> {
                selectionDotView.setX(targetDotView.getX());
                selectionDotView.getLayoutParams().width = dotSize;
                selectionDotView.requestLayout();
            });

            // Drives translationX toward the target dot's x, which matches because every child
            // sits at the frame's top-left by default.
            springX = new SpringAnimation(selectionDotView, DynamicAnimation.TRANSLATION_X, 0).setSpring(new SpringForce().setDampingRatio(.75f).setStiffness(200));
        }
    }

    //convert dp to pixel
    private int dpToPx(float dp, DisplayMetrics displayMetrics) {
        // Truncates toward zero. For example, 3dp at density 1.5 gives 4.5, which becomes 4px.
        return (int) (dp * displayMetrics.density);
    }
}
