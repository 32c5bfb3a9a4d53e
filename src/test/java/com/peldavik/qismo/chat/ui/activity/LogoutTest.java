/*
 * Checks that logging out from the home drawer ends the session on both sides. The server's user
 * record loses its device token and its availability, the SDK reports no user, and the "users"
 * preferences are emptied. A device token is first registered through the push service so that its
 * removal can be seen.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.service.FirebaseService;
import com.peldavik.sdk.chat.core.PeldavikCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging out from the drawer. */
public class LogoutTest extends AppTestCase {

    private static String user(String email) {
        // Returns the record as raw JSON text, so the checks below are substring matches that
        // depend on compact formatting such as "key":value.
        return serverCall("POST", "stub/user", "{\"email\":\"" + email + "\"}").toString();
    }

    @Test
    public void logoutFromDrawerTurnsAvailabilityOffRemovesDeviceTokenAndClearsSession() {
        HomePageTabActivity home = loginAs(2);
        // The push service hands the app a new device token, which the app registers.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("fcm-token-1");
        waitUntil(() -> user(AGENT).contains("\"device_token\":\"fcm-token-1\""));
        assertTrue(user(AGENT).contains("\"is_available\":true"));

        View logout = home.findViewById(R.id.tv_logout);
        // The logout view gets its listener only after home finishes setting up; tapping earlier
        // would do nothing.
        waitUntil(logout::hasOnClickListeners);
        ((DrawerLayout) home.findViewById(R.id.main_layout)).openDrawer(GravityCompat.START);
        click(logout);
        follow(IntroActivity.class);
        assertEquals("Logout Success", ShadowToast.getTextOfLatestToast());
        // The server update may land after the intro screen shows, so it is polled rather than
        // asserted at once.
        waitUntil(() -> user(AGENT).contains("\"device_token\":null"));
        assertTrue(user(AGENT).contains("\"is_available\":false"));
        assertFalse(PeldavikCore.hasSetupUser());
        // Preferences are cleared asynchronously, so the wait runs until the "users" file holds no
        // entries.
        waitUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("users", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
