/*
 * Stretches the tabs in proportion to their own measured widths so that together they span this
 * layout's width. Measuring records each tab's width and the sum of all of them, and drawing then
 * applies each tab's share as its minimum width.
 */
package com.peldavik.qismo.chat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

/**
 * Custom Tab Layout
 * This class for measure proportional width based on tab width
 */

public class CustomScrollTabLayout extends TabLayout{

    /**
     * All three are set in onMeasure and read in onDraw, so drawing relies on a measure pass
     * having run first.
     */
    private int childCount;
    private ViewGroup tabLayout;
    private int[] widths;

    public CustomScrollTabLayout(Context context) {
        super(context);
    }

    public CustomScrollTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        tabLayout = (ViewGroup) getChildAt(0);
        childCount = tabLayout.getChildCount();

        // Slots 0 to childCount-1 hold each tab's width times this layout's width, and the extra
        // last slot holds the sum of the tab widths.
        widths = new int[childCount+1];

        for (int i = 0; i < childCount; ++i) {
            View child = tabLayout.getChildAt(i);
            widths[childCount] += child.getMeasuredWidth();
            widths[i] = child.getMeasuredWidth() * getMeasuredWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        for (int i = 0; i < childCount; ++i) {
            View child = tabLayout.getChildAt(i);
            // Example: with a 1000px layout and tabs 100 and 300 wide (sum 400), the minimums
            // become 100*1000/400=250 and 750, which fill the width.
            child.setMinimumWidth(widths[i] / widths[childCount]);
        }
    }
}
