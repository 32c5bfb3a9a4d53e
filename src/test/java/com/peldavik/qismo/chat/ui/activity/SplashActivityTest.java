package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.dialog.CustomAppUpdateDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * K1: the update check the launcher runs from the tenth open on.
 */
public class SplashActivityTest extends AppTestCase {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** Opens the app nine times (the first reaches the login screen, where the user sets the server). */
    private void openNineTimes() {
        setServerUrl(openEmailLogin(), server().url());
        for (int open = 2; open <= 9; open++) {
            launch(SplashActivity.class, launcher());
            assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        }
    }

    private Dialog updateDialog() {
        Dialog dialog = latestDialog();
        return dialog instanceof CustomAppUpdateDialog && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void tenthOpenOffersNewerServerVersion() {
        serverPost("stub/app", "{\"mobile_version\":{\"version\":\"2.14.0\",\"force_update\":false}}");
        openNineTimes();
        launch(SplashActivity.class, launcher());
        waitUntil(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_app_update_cancel).getVisibility());
        click(dialog.findViewById(R.id.btn_app_update_cancel));
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateLeavesOnlyApplyAndWithoutStoreOffersTheDownloadPage() {
        serverPost("stub/app", "{\"mobile_version\":{\"version\":\"2.14.0\",\"force_update\":true}}");
        openNineTimes();
        launch(SplashActivity.class, launcher());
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
        launch(SplashActivity.class, launcher());
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The count starts again: the eleventh open does not ask, even for a newer version.
        serverPost("stub/app", "{\"mobile_version\":{\"version\":\"3.0.0\",\"force_update\":true}}");
        launch(SplashActivity.class, launcher());
        assertEquals(IntroActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(updateDialog() == null);
    }
}
