/*
 * Presents a bottom-anchored, non-cancelable onboarding pager whose dots, button label and window
 * tint follow the selected page. onCreate builds the adapter first, then finds the views,
 * configures them and wires the listeners. That order matters because initView reads the adapter
 * count and listener uses the found views. Pressing the button on any page calls
 * OpenScannerListener and dismisses the dialog. The back key finishes the activity's task stack
 * instead of closing the dialog.
 */
package com.peldavik.qismo.chat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.widget.TextSwitcher;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.lordera.agent.ui.view.DotIndicatorView;
import com.lordera.agent.ui.view.IntroScroller;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.viewpager.IntroPagerAdapter;

import java.lang.reflect.Field;

public class IntroDialog extends Dialog implements DialogInterface.OnKeyListener {

    protected final Context context;
    private ViewPager viewPager;
    private DotIndicatorView pageIndicatorView;
    private TextSwitcher btnNext;
    private IntroPagerAdapter adapter;
    private final OpenScannerListener openScanner;

    public IntroDialog(Context context, OpenScannerListener openScanner) {
        super(context);
        this.context = context;
        // Not cancelable, so back presses and outside touches do not dismiss the dialog; onKey
        // handles back instead.
        setCancelable(false);
        setOnKeyListener(this);
        this.openScanner = openScanner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_intro);

        // Starts with the untinted intro background; setBackgroundTint replaces it whenever the
        // page changes.
        getWindow().setBackgroundDrawable(getBackground());
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initComponent(savedInstanceState);
        findView();
        initView();
        listener();
    }

    private Drawable getBackground() {
        return ContextCompat.getDrawable(context, R.drawable.bg_intro);
    }

    /**
     * Must run before initView, which sizes the dot indicator from adapter.getCount().
     */
    public void initComponent(Bundle savedInstanceState) {
        adapter = new IntroPagerAdapter();
    }

    private void findView() {
        viewPager = findViewById(R.id.viewPager);
        pageIndicatorView = findViewById(R.id.page_indicator_view);
        btnNext = findViewById(R.id.btn_next);
    }

    public void initView() {
        getWindow().setGravity(Gravity.BOTTOM);

        // Replaces ViewPager's private scroller with an IntroScroller built from ViewPager's own
        // static interpolator, which changes how page changes animate. If either field cannot be
        // found or set, the stack trace is printed and the default scroller stays in place.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            // The field is static, so get(null) reads it without needing a ViewPager instance.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            IntroScroller scroller = new IntroScroller(context, (Interpolator) interpolator.get(null));

            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

        pageIndicatorView.setSpacing(5);
        pageIndicatorView.setSize(10);
        pageIndicatorView.setSelectedColor(ContextCompat.getColor(getContext(), R.color.peldavik_system_event));
        // The dot count must match the page count so that the indices passed to
        // setPositionWithAnim line up with the pages.
        pageIndicatorView.setCount(adapter.getCount());
        btnNext.setText(context.getString(R.string.next));
    }

    public void listener() {
        btnNext.setOnClickListener(v -> {
            // Fires on every page, not only the last, so the user can skip the intro at any point.
            openScanner.onOpenScanner();
            dismiss();
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // Example: with a four-page adapter, selecting index 3 switches the label to
            // lets_start, and moving back to index 2 restores next.
            @Override
            public void onPageSelected(int i) {
                pageIndicatorView.setPositionWithAnim(i);

                if (i == (adapter.getCount() - 1)) {
                    btnNext.setText(context.getString(R.string.lets_start));
                } else {
                    btnNext.setText(context.getString(R.string.next));
                }

                setBackgroundTint(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Maps a page index to a colour resource. Any index outside 1 to 3 falls to the default branch
     * and gets white, and pages 2 and 3 share one colour. A freshly fetched background is wrapped,
     * tinted and installed on each page change.
     */
    private void setBackgroundTint(int page) {
        int color;

        switch (page) {
            default:
            case 0:
                color = R.color.white;
                break;
            case 1:
                color = R.color.intro_social_media;
                break;
            case 2:
            case 3:
                color = R.color.intro_filter_chat;
                break;
        }

        getWindow().setBackgroundDrawable(getTintDrawable(getBackground(), ContextCompat.getColor(context, color)));
    }

    private Drawable getTintDrawable(Drawable drawable, @ColorInt int color) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((Activity) context).finishAffinity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Implemented by the host to open its scanner when the intro ends through the button.
     */
    public interface OpenScannerListener {
        void onOpenScanner();
    }
}
