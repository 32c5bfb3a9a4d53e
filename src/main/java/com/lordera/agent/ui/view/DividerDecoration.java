/*
 * Draws a 1dp grey line under each visible RecyclerView child whose adapter view type equals the
 * type given at construction. The line runs from a left margin to the display width minus that
 * same margin. The constructor converts all sizes from dp to pixels once, and onDraw only reads
 * them.
 */
package com.lordera.agent.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int itemType;
    private final Paint mPaint;
    /**
     * Pixel values. mLineEndPx comes from the full display width, not from the RecyclerView's
     * width.
     */
    private final int mHeightPx, mMarginLeftPx, mLineEndPx;

    public DividerDecoration(Context context, int itemType, float leftMarginDp) {
        this.itemType = itemType;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(ContextCompat.getColor(context, R.color.underlineGrey));

        mHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
        mMarginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMarginDp, context.getResources().getDisplayMetrics());
        // Example: on a 1080px-wide display at density 3 with a 16dp margin, the margin is 48px
        // and the line ends at 1032px.
        mLineEndPx = context.getResources().getDisplayMetrics().widthPixels - mMarginLeftPx;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Drawing in onDraw puts each line beneath the items, spanning downward from the child's
        // bottom edge by mHeightPx.
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getAdapter().getItemViewType(parent.getChildAdapterPosition(parent.getChildAt(i))) == itemType)
                c.drawRect(mMarginLeftPx, parent.getChildAt(i).getBottom(), mLineEndPx, parent.getChildAt(i).getBottom() + mHeightPx, mPaint);
    }
}
