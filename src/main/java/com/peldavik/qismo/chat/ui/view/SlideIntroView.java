/*
 * Vertical intro slide built by chained calls, where each setter creates one child view and
 * appends it below the previous ones in call order. Every child shares the 42dp side margins, and
 * only its top margin, size and text styling differ. Each setter returns this, so an icon, welcome
 * text, title and description can be added in a single expression.
 */
package com.peldavik.qismo.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.peldavik.qismo.chat.R;

public class SlideIntroView extends LinearLayout {

    /**
     * The context used to create every child view and resolve its resources; it is the same one
     * passed to super.
     */
    private Context context;
    /**
     * The pixel value of 42dp, computed in setUpComponent. It serves as the left and right margin
     * of every child and as the description's top margin.
     */
    private int defaultMargin = 0;


    public SlideIntroView(Context context) {
        super(context);
        this.context = context;
        setUpComponent();
    }

    public SlideIntroView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setUpComponent();
    }

    public SlideIntroView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setUpComponent();
    }

    /**
     * Runs from every constructor, so the margin is ready before any setter uses it, and the
     * layout starts with vertical orientation and no children.
     */
    private void setUpComponent(){
        defaultMargin = dpToPx(42, context.getResources().getDisplayMetrics());
        setOrientation(VERTICAL);
        removeAllViews();
    }

    /**
     * topMarginDp is the icon's top margin in dp. The icon is a fixed 58dp square.
     */
    public SlideIntroView setIcon(@DrawableRes int srcIcon, int topMarginDp){
        // Example: at density 2.0 the icon is 116px square, and a topMarginDp of 24 becomes 48px.
        int size = dpToPx(58, context.getResources().getDisplayMetrics());
        AppCompatImageView icon = new AppCompatImageView(context);
        icon.setLayoutParams(createLayoutParam(size, size, dpToPx(topMarginDp, context.getResources().getDisplayMetrics())));
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), srcIcon));
        addView(icon);
        return this;
    }

    public SlideIntroView setWelcomeText(CharSequence text){
        AppCompatTextView title = new AppCompatTextView(context);
        // Takes the full width less both side margins and sits 18dp below the previous child. Its
        // text size of 16 is in sp, the default unit of setTextSize.
        title.setLayoutParams(createLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(18, context.getResources().getDisplayMetrics())));
        title.setTextColor(ContextCompat.getColor(context, R.color.peldavik_system_event));
        title.setTypeface(ResourcesCompat.getFont(context, R.font.inter_regular));
        title.setTextSize(16);
        title.setText(text);
        addView(title);
        return this;

    }

    public SlideIntroView setTitle(CharSequence text, @ColorRes int color){
        // The same 32dp pixel value serves as the top margin and, through COMPLEX_UNIT_PX, as the
        // text size, so this text does not follow the user's font scale.
        int size = dpToPx(32, context.getResources().getDisplayMetrics());
        AppCompatTextView title = new AppCompatTextView(context);
        title.setLayoutParams(createLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, size));
        // color must be a colour resource id, not a resolved colour value.
        title.setTextColor(ContextCompat.getColor(context, color));
        title.setTypeface(ResourcesCompat.getFont(context, R.font.inter_semi_bold));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        title.setText(text);
        addView(title);
        return this;
    }

    public SlideIntroView setDescription(CharSequence text){
        // The themed wrapper lets the style resource shape this text view, while the colour and
        // 14sp size set afterwards take precedence over it.
        AppCompatTextView description = new AppCompatTextView(new ContextThemeWrapper(context, R.style.PeldavikMessageTheme_CustomTextView));
        description.setLayoutParams(createLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, defaultMargin));
        description.setTextColor(ContextCompat.getColor(context, R.color.text_description));
        description.setTextSize(14);
        description.setText(text);
        addView(description);
        return this;
    }

    private ViewGroup.LayoutParams createLayoutParam(int width, int height, int topMargin){
        // Both side margins are always the shared default, and only the top margin comes from the
        // caller.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.BOTTOM;
        params.leftMargin = defaultMargin;
        params.rightMargin = defaultMargin;
        params.topMargin = topMargin;
        return params;
    }


    private int dpToPx(float dp, DisplayMetrics displayMetrics) {
        // The result is truncated toward zero: 42dp at density 2.625 gives 110.25, which is stored
        // as 110px.
        return (int) (dp * displayMetrics.density);
    }

}
