/*
 * Drives the settings screen end to end under Robolectric. openSettings logs in as role 1 and
 * opens Settings from the drawer, and the test first checks that account management starts
 * ProfileActivity. installStore then registers a resolver for the store link. The test opens the
 * rating dialog, taps the bar near its left end, and checks that submitting closes the dialog,
 * launches the store link and stores the star count in SharedPrefAppConfig.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** H5: Settings opens the profile and the rating dialog; a rating of one star or more goes to the store. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsOpenTheProfileAndRateFromOneStar() {
        SettingsActivity settings = openSettings();
        click(settings, R.id.btn_account_management);
        // The account management tap must start ProfileActivity; the started intent's component
        // class name is compared.
        assertEquals(ProfileActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        Uri store = Uri.parse("market://details?id=" + settings.getPackageName());
        // This must run before the rating tap, so that an ACTION_VIEW intent for the store link
        // resolves to an activity in Robolectric's package manager.
        installStore(store);
        click(settings, R.id.btn_rating_app);
        Dialog rating = shownDialog(R.id.rating_bar);
        RatingBar stars = rating.findViewById(R.id.rating_bar);
        // Submit stays disabled until a rating has been chosen.
        assertFalse(rating.findViewById(R.id.btn_submit).isEnabled());
        // A share this close to the left end lands on the first star, and the next assertion pins
        // the rating at exactly one.
        touch(stars, 0.18f);
        assertEquals(1f, stars.getRating(), 0f);
        assertTrue(rating.findViewById(R.id.btn_submit).isEnabled());
        click(rating.findViewById(R.id.btn_submit));
        assertFalse(rating.isShowing());
        assertEquals(store, waitForStartedActivity().getData());
        // The chosen stars are persisted in the app config, so one star here reads back as 1.
        assertEquals(1f, SharedPrefAppConfig.getInstance().getStarAppRatingStar(), 0f);
    }

    private SettingsActivity openSettings() {
        tapDrawerItem(loginAs(1), R.id.tv_setting);
        return follow(SettingsActivity.class);
    }

    /** A store app on the device that opens the store's links. */
    private static void installStore(Uri link) {
        // A ResolveInfo only names a target through its activityInfo, so both the package and the
        // class name are filled in.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "com.android.vending.StoreActivity";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), info);
    }

    /** A tap on the bar at the given share of its width. */
    private void touch(RatingBar bar, float share) {
        // The tap is placed inside the padded track. With a width of 500, paddings of 10 and a
        // share of 0.18, x = 10 + 0.18 × 480 = 96.4.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later at the same point acts as a tap. The final argument
        // is metaState, with no modifier keys.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle lets the work posted by the touch run before the caller reads the rating.
        idle();
    }
}
