/*
 * Checks when Home shows the CustomRatingDialog, based on the mobile_review answer the stub server
 * gives. ratingDialog idles the main looper and then returns the first shown rating dialog that is
 * still showing, or null. reopenHome relaunches Home and waits until the logout listener is set,
 * as a sign that its server calls have returned.
 */
package com.peldavik.qismo.chat.util;

import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomRatingDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * K2: Home asks for a rating as the server's review answer says.
 */
public class RatingUtilsTest extends AppTestCase {

    private Dialog ratingDialog() {
        // Without idling first, a dialog posted to the looper would not be shown yet.
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomRatingDialog && dialog.isShowing()) return dialog;
        }
        return null;
    }

    /** Home opens again; its feature list (loaded beside the review answer) shows it has talked to the server. */
    private void reopenHome() {
        HomePageTabActivity home = launch(HomePageTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomePageTabActivity.class));
        // The logout listener is set once the feature list loads, which happens alongside the
        // review answer.
        waitUntil(() -> home.findViewById(R.id.tv_logout).hasOnClickListeners());
    }

    @Test
    public void homeAsksForRatingWhenServerEnablesIt() {
        loginAs(1);
        waitUntil(() -> ratingDialog() != null);
    }

    @Test
    public void ratingIsAskedOncePerServerDateAndNotWhileDisabled() {
        // With ratings disabled, Home loads fully but shows no dialog.
        serverCall("POST", "stub/app", "{\"mobile_review\":{\"ratings_app_enabled\":false}}");
        HomePageTabActivity home = loginAs(1);
        waitUntil(() -> home.findViewById(R.id.tv_logout).hasOnClickListeners());
        assertNull(ratingDialog());

        serverCall("POST", "stub/app", "{\"mobile_review\":{\"ratings_app_enabled\":true}}");
        reopenHome();
        waitUntil(() -> ratingDialog() != null);
        ratingDialog().dismiss();

        // A second open with the same enabled answer does not ask again.
        reopenHome();
        assertNull(ratingDialog());
    }
}
