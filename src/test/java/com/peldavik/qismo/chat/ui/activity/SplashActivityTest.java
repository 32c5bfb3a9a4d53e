package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** The launcher flow: Splash routes to Intro, or to Home when a login is stored. */
public class SplashActivityTest extends AppTestCase {

    @Test
    public void launcherOpensIntroWithSlidesAndBothLoginButtons() {
        launch(SplashActivity.class, launcherIntent());
        IntroActivity intro = follow(IntroActivity.class);
        ViewPager slides = intro.findViewById(R.id.vp_intro);
        assertEquals(4, slides.getAdapter().getCount());
        waitUntil(() -> slides.getCurrentItem() == 1);
        View root = intro.getWindow().getDecorView();
        assertEquals("Login with Email", text(root, R.id.btn_login_email));
        assertEquals("Login with QR Code", text(root, R.id.btn_login_qr_code));
    }

    /** The app started again after a login goes straight to Home, with the stored role's tabs. */
    @Test
    public void storedLoginOpensHome() {
        loginAs(2);
        launch(SplashActivity.class, launcherIntent());
        HomePageTabActivity home = follow(HomePageTabActivity.class);
        waitUntil(() -> ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 2);
    }
}
