/*
 * Drives the app against a stub server. Each test logs in, waits until the online toggle reads
 * Online, changes server state through serverCall, taps the toggle and checks the result on screen
 * and on the server.
 */
package com.lordera.agent.data.datastore.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;
import com.peldavik.qismo.chat.ui.activity.IntroActivity;

import org.junit.Test;

/**
 * I5: an expired Qismo token is refreshed and the request retried; an app the server disabled ends the session.
 */
public class MultichannelInterceptorTest extends AppTestCase {

    /**
     * Asks the stub server whether the test agent is marked available.
     */
    private static boolean agentAvailable() {
        return serverCall("POST", "stub/user", "{\"email\":\"" + AGENT + "\"}").get("is_available").getAsBoolean();
    }

    @Test
    public void expiredTokenIsRefreshedAndRequestRetried() {
        HomePageTabActivity home = loginAs(2);
        waitUntil(() -> "Online".equals(text(home.getWindow().getDecorView(), R.id.online)));
        // Expires the tokens so the next status change meets an expired token first.
        serverCall("POST", "stub/expire_tokens", "{}");

        click(home, R.id.online);
        waitUntil(() -> "Offline".equals(text(home.getWindow().getDecorView(), R.id.online)));
        assertFalse(agentAvailable());
    }

    @Test
    public void disabledAppOpensUnauthorizedDialogWhoseButtonLogsOut() {
        HomePageTabActivity home = loginAs(2);
        waitUntil(() -> "Online".equals(text(home.getWindow().getDecorView(), R.id.online)));
        serverCall("POST", "stub/app", "{\"is_active\":false}");

        click(home, R.id.online);
        Dialog[] dialog = new Dialog[1];
        // Polls until the btn_alert dialog shows "Session Ended", the variant UnauthorizedUtils
        // opens for a 401 or an "invalid token" answer.
        waitUntil(() -> (dialog[0] = shownDialog(R.id.btn_alert)) != null
                && findText(dialog[0].getWindow().getDecorView(), "Session Ended") != null);
        click(dialog[0].findViewById(R.id.btn_alert));
        follow(IntroActivity.class);
        // Waits until the stored Qismo token is empty, which the test takes as the end of the
        // session.
        waitUntil(() -> "".equals(com.lordera.agent.ChatMultichannel.getInstance().getUserRepository().getTokenQismo()));
    }
}
