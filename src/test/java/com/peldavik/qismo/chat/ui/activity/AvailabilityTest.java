/*
 * Checks the online switch in Home's drawer. An agent turns it off and the server then reports the
 * agent unavailable. A status change made on the server shows up once Inbox is tapped, and a
 * supervisor gets no switch.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** H4: an agent's availability switch on Home. */
public class AvailabilityTest extends AppTestCase {

    @Test
    public void agentGoesOfflineAndReadsTheStatusBack() {
        HomePageTabActivity home = loginAs(2);
        Switch online = home.findViewById(R.id.online);
        // The online-mode alert appears after login and is dismissed before the drawer is opened.
        waitForAlert("You'll be receiving customers to serve in this mode").dismiss();
        openDrawer(home);
        assertTrue(online.isShown() && online.isChecked() && "Online".contentEquals(online.getText()));

        click(online);
        // The expected alert text starts with a space, matching the message as it is shown.
        waitForAlert(" Your status is now changed to not available");
        assertTrue(!online.isChecked() && "Offline".contentEquals(online.getText()));
        // The server, not only the switch, must record the agent as unavailable.
        assertFalse(serverCall("GET", "api/v1/check_availability", null).getAsJsonObject("data").get("is_available").getAsBoolean());

        // The agent goes online elsewhere; Inbox reads the status again.
        serverCall("POST", "api/v1/set_availability?is_available=true", "");
        // Tapping Inbox makes Home read the status again, which turns the switch back on.
        click(home, R.id.tv_inbox);
        waitUntil(() -> online.isChecked() && "Online".contentEquals(online.getText()));
    }

    @Test
    public void supervisorHasNoSwitch() {
        HomePageTabActivity home = loginAs(3);
        openDrawer(home);
        assertFalse(home.findViewById(R.id.online).isShown());
    }
}
