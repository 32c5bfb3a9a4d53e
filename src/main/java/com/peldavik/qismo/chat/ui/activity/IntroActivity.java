/*
 * Shows four intro slides in a ViewPager with a dot indicator, a full-screen background that
 * changes per slide, and buttons that open email or QR-code login. A Timer advances the pager
 * every three seconds through the slides once, and manual swipes update the same currentPosition
 * the timer reads. The pager's scroller is swapped by reflection for an IntroScroller to change
 * how pages animate between slides.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.lordera.agent.ui.view.DotIndicatorView;
import com.lordera.agent.ui.view.IntroScroller;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.adapter.viewpager.IntroPagerAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.view.SlideIntroView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends BaseActivity {
    private AppCompatImageView ivBgIntro;
    private IntroPagerAdapter adapter;
    private ViewPager viewPager;
    private DotIndicatorView pageIndicatorView;
    private Button btnEmail;
    private Button btnQrCode;
    /**
     * Created in listener and cancelled either after the last slide or in onDestroy.
     */
    private Timer timer;
    /**
     * Index of the next slide for the timer to show; shared by the page listener and RemindTask,
     * both on the UI thread.
     */
    private int currentPosition = 0;
    private Animation fadeIn;

    public static void generateIntent(Context context) {
        Intent intent = new Intent(context, IntroActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        adapter = new IntroPagerAdapter();
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
    }

    @Override
    public void findView() {
        ivBgIntro = findViewById(R.id.iv_bg_intro);
        viewPager = findViewById(R.id.vp_intro);
        btnEmail = findViewById(R.id.btn_login_email);
        btnQrCode = findViewById(R.id.btn_login_qr_code);
        pageIndicatorView = findViewById(R.id.page_indicator_view);
    }

    @Override
    public void initView() {
        setBackGroundWelcome();
        // replace the ViewPager's scroller to change the page transition speed
        try {
            // Reads ViewPager's private mScroller and static sInterpolator and installs an
            // IntroScroller built with that same interpolator; if a field lookup or access fails,
            // the stack trace is printed and the default scroller stays.
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Scroller scroller = new IntroScroller(IntroActivity.this, (Interpolator) interpolator.get(null));
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
        setAdapter();
        pageIndicatorView.setSpacing(5);
        pageIndicatorView.setSize(10);
        pageIndicatorView.setSelectedColor(ContextCompat.getColor(this, R.color.peldavik_system_event));
        pageIndicatorView.setUnselectedColor(ContextCompat.getColor(this, R.color.dot_unselected));
        // The indicator's dot count is read after setAdapter has added all four slides.
        pageIndicatorView.setCount(adapter.getCount());
    }

    private void setAdapter() {
        adapter.add(new SlideIntroView(IntroActivity.this)
                .setIcon(R.drawable.ic_omnichannel, 90)
                .setWelcomeText(getString(R.string.welcome))
                .setTitle(Html.fromHtml(getString(R.string.welcome_to_omnichannel)), R.color.peldavik_system_event)
                .setDescription(getString(R.string.intro_wlcome_to)));
        adapter.add(new SlideIntroView(IntroActivity.this)
                .setIcon(R.drawable.ic_social_media, 160)
                .setTitle(getString(R.string.social_media), R.color.intro_social_media)
                .setDescription(getString(R.string.intro_social_media)));
        adapter.add(new SlideIntroView(IntroActivity.this)
                .setIcon(R.drawable.ic_filter_chat, 160)
                .setTitle(getString(R.string.filter_chat), R.color.intro_filter_chat)
                .setDescription(getString(R.string.intro_filter_chat)));
        adapter.add(new SlideIntroView(IntroActivity.this)
                .setIcon(R.drawable.ic_intro_bot, 160)
                .setTitle(getString(R.string.bot), R.color.intro_bot_integration)
                .setDescription(getString(R.string.intro_bot)));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void listener() {
        btnEmail.setOnClickListener(view -> LoginEmailActivity.generateIntent(IntroActivity.this));
        btnQrCode.setOnClickListener(view -> LoginBarcodeActivity.generateIntent(IntroActivity.this));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps a manual swipe and the timer in step, so auto-advance continues from the
                // page the user chose.
                currentPosition = position;
                pageIndicatorView.setPositionWithAnim(position);
                setBackgroundTint(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setAutoChangeViwPagerPosition();
    }

    private void setBackgroundTint(int position) {
        // Slide 0 uses the welcome drawable as the whole background and hides the icon image.
        if (position == 0){
            setBackGroundWelcome();
            return;
        }

        int iconId;
        int colorId;
        switch (position) {
            case 1:
                colorId = R.color.bg_intro_social_media;
                iconId = R.drawable.intro_social_media;
                break;
            case 2:
                colorId = R.color.bg_intro_filter_chat;
                iconId = R.drawable.intro_filter_chat;
                break;
            // Any position other than 1 or 2 here, which with four slides is only 3, gets the bot
            // colour and image.
            default:
                colorId = R.color.bg_intro_bot;
                iconId = R.drawable.intro_bot;
                break;
        }
        setActivityBackgroundColor(iconId, colorId);
    }

    private void setActivityBackgroundColor(int iconId, int colorId) {
        ivBgIntro.setImageResource(iconId);
        showOrHideIcon(View.VISIBLE);
        // The colour is set on the window's decor view, replacing any background drawable set by
        // setBackGroundWelcome.
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(IntroActivity.this, colorId));
    }

    private void setBackGroundWelcome(){
        showOrHideIcon(View.GONE);
        getWindow().getDecorView().setBackground(ContextCompat.getDrawable(IntroActivity.this, R.drawable.intro_welcome));
    }
    
    private void setAutoChangeViwPagerPosition() {
        timer = new Timer();
        // The first run comes at once and shows slide 0; later runs follow every 3000 ms.
        timer.scheduleAtFixedRate(new RemindTask(), 0, 3000);
    }

    private class RemindTask extends TimerTask {

        @Override
        public void run() {

            // As the TimerTask run on a seprate thread from UI thread we have
            // to call runOnUiThread to do work on UI thread.
            runOnUiThread(() -> {
                // With four slides, runs at 0, 3, 6 and 9 s show slides 0 to 3 and move
                // currentPosition to 4; the run at 12 s finds it equal to the count and cancels
                // the timer.
                if (currentPosition < adapter.getCount()) {
                    viewPager.setCurrentItem(currentPosition);
                    currentPosition += 1;
                } else {
                    timer.cancel();
                }
            });
        }
    }

    private void showOrHideIcon(int visibility){
        ivBgIntro.setVisibility(visibility);
        // Hiding skips the animation; only showing the icon plays the fade-in.
        if (visibility == View.GONE) return;
        ivBgIntro.startAnimation(fadeIn);
    }
	
    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Stops the timer so no task keeps posting pager changes to a destroyed activity.
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_intro;
    }

}
