package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.dialog.CustomAppUpdateDialog;

import org.junit.Test;

/** The launcher flow: Splash routes to Intro, or to Home when a login is stored; K1: the update check from the tenth open on. */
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

    /** Opens the app nine times (the first reaches the login screen, where the user sets the server). */
    private void openNineTimes() {
        setServerUrl(openEmailLogin(), server().url());
        for (int open = 2; open <= 9; open++) {
            launch(SplashActivity.class, launcherIntent());
            assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        }
    }

    private Dialog updateDialog() {
        Dialog dialog = latestDialog();
        return dialog instanceof CustomAppUpdateDialog && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void tenthOpenOffersNewerServerVersion() {
        serverCall("POST", "stub/app", "{\"mobile_version\":{\"version\":\"2.14.0\",\"force_update\":false}}");
        openNineTimes();
        launch(SplashActivity.class, launcherIntent());
        waitUntil(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_app_update_cancel).getVisibility());
        click(dialog.findViewById(R.id.btn_app_update_cancel));
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateLeavesOnlyApplyAndWithoutStoreOffersTheDownloadPage() {
        serverCall("POST", "stub/app", "{\"mobile_version\":{\"version\":\"2.14.0\",\"force_update\":true}}");
        openNineTimes();
        launch(SplashActivity.class, launcherIntent());
        waitUntil(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_app_update_cancel).getVisibility());

        // The store stand-in: this device has no Play Store app nor a browser for its page.
        click(dialog.findViewById(R.id.btn_app_update_apply));
        waitUntil(() -> updateDialog() != null && updateDialog() != dialog);
        Dialog noStore = updateDialog();
        assertEquals("Play Store not found", text(noStore.getWindow().getDecorView(), R.id.tv_title_app_update));
        assertEquals(View.GONE, noStore.findViewById(R.id.btn_app_update_cancel).getVisibility());
    }

    @Test
    public void serverVersionNotNewerRoutesOnAndRestartsTheCount() {
        openNineTimes();
        launch(SplashActivity.class, launcherIntent());
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The count starts again: the eleventh open does not ask, even for a newer version.
        serverCall("POST", "stub/app", "{\"mobile_version\":{\"version\":\"3.0.0\",\"force_update\":true}}");
        launch(SplashActivity.class, launcherIntent());
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(updateDialog() == null);
    }
}
