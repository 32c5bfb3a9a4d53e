/*
 * Scanner viewfinder drawn as a centred square with a 3dp primary-colour border and no laser line.
 * Each time the base class recomputes its framing rectangle, this class resets it to a square
 * sized from the view's width in portrait and from its height otherwise.
 */
package com.peldavik.qismo.chat.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.peldavik.qismo.chat.R;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.ViewFinderView;

public class CustomViewFinderView extends ViewFinderView {

    private static final float SQUARE_DIMENSION_RATIO = 0.67142856f;
    private static final int MIN_DIMENSION_DIFF = 47;
    public CustomViewFinderView(Context context){
        super(context);
        setSquareViewFinder(true);
        setLaserEnabled(false);
        setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // The 3dp width is converted to whole pixels, for example 6px at density 2.0.
        setBorderStrokeWidth(Math.round(TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics())));
    }

    @Override
    public synchronized void updateFramingRect() {
        super.updateFramingRect();
        // This must run after super so that the square overwrites the rectangle the base class has
        // just computed.
        updateRect();
    }

    private void updateRect() {
        Point viewResolution = new Point(getWidth(), getHeight());
        int orientation = DisplayUtils.getScreenOrientation(getContext());
        int width;
        int height;
        int dimension = orientation != Configuration.ORIENTATION_PORTRAIT ? getHeight() : getWidth();
        // Example: in portrait and 1080px wide, 1080*0.67142856 truncates to 725, giving a 725x725
        // square.
        width = height = (int) (dimension * SQUARE_DIMENSION_RATIO);
        // If the scaled side exceeds a view dimension, only that side drops to the dimension minus
        // 47px, so the frame can then stop being square.
        if(width > getWidth()){
            width = getWidth() - MIN_DIMENSION_DIFF;
        }
        if (height > getHeight()){
            height = getHeight() - MIN_DIMENSION_DIFF;
        }

        // Centres the frame: in a 1080x1920 view, a 725 square starts at x=(1080-725)/2=177 and
        // y=(1920-725)/2=597, after integer division.
        int leftOffset = (viewResolution.x - width) / 2;
        int topOffset = (viewResolution.y - height) / 2;
        super.getFramingRect().set(leftOffset, topOffset, leftOffset + width, topOffset + height);
    }
}
