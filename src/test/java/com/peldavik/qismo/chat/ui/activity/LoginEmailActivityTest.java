/*
 * Checks the email login screen's field rules and its failure dialog, plus the base-URL dialog
 * that repeated taps on the title open. failedLogin points the screen at the stub server, fills
 * role, email and password, taps login and returns the dialog message. It also asserts that no
 * activity was started, so each failure test only compares the message. The URL test sets the
 * address through the dialog instead and proves it by logging in.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the email login screen and of its hidden base-URL dialog. */
public class LoginEmailActivityTest extends AppTestCase {

    /** Waits for the "Login Failed" dialog and returns its message. */
    private String loginFailedMessage() {
        // Showing alone is not enough: another dialog may be the latest, so the wait also requires
        // the alert's title view.
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.tv_title_alert) != null
                && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        assertEquals("Login Failed", text(dialog.getWindow().getDecorView(), R.id.tv_title_alert));
        return text(dialog.getWindow().getDecorView(), R.id.tv_content_alert);
    }

    private String failedLogin(int role, String email, String password) {
        LoginEmailActivity login = openEmailLogin();
        // The server URL is set before the form is filled, so the login request goes to the stub
        // server.
        setServerUrl(login, server().url());
        fillLogin(login, role, email, password);
        click(login, R.id.btnLoginEmail);
        String message = loginFailedMessage();
        // No started activity means a failed login never navigated away.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return message;
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        assertEquals("Login failed. Check your email and password.", failedLogin(1, ADMIN, "wrong"));
    }

    @Test
    public void accountOfAnotherRoleIsRefused() {
        // Role 2 with the admin's correct password gets the same message as a wrong password.
        assertEquals("Login failed. Check your email and password.", failedLogin(2, ADMIN, "admin123"));
    }

    @Test
    public void unpaidAppMapsToThePaymentMessage() {
        // The stub server is switched to unpaid before login, and that answer is shown as the
        // subscription message.
        stub.server.Payment.setPaid(server(), false);
        assertEquals("Your company's subscription has ended. Please contact your admin.", failedLogin(2, AGENT, "agent123"));
    }

    /** Login waits for every field the role needs; IME Done on a missing one names it. */
    @Test
    public void emptyFieldKeepsLoginDisabled() {
        LoginEmailActivity login = openEmailLogin();
        fillLogin(login, 2, AGENT, "agent123");
        View root = login.getWindow().getDecorView();
        // Clearing one required field after a full fill disables the button again.
        type(root, R.id.etLoginEmailAppID, "");
        assertFalse(login.findViewById(R.id.btnLoginEmail).isEnabled());
        ((TextView) login.findViewById(R.id.etLoginEmailAppID)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("AppId can't be empty!", loginFailedMessage());

        ((Spinner) login.findViewById(R.id.spinnerLoginEmailRolePosition)).setSelection(0);
        idle();
        assertTrue(login.findViewById(R.id.btnLoginEmail).isEnabled());
        // The password is required for that role as well.
        type(root, R.id.etLoginEmailPassword, "");
        assertFalse(login.findViewById(R.id.btnLoginEmail).isEnabled());
    }

    /** Empty and invalid URLs are refused; a valid one (the slash added) is what the next login uses. */
    @Test
    public void baseUrlDialogRefusesBadInputAndTheLoginUsesTheValidOne() {
        LoginEmailActivity login = openEmailLogin();
        // Eleven taps on the title open the URL dialog.
        for (int i = 0; i < 11; i++) click(login, R.id.tvLoginEmail);
        Dialog urlDialog = latestDialog();
        View root = urlDialog.getWindow().getDecorView();
        click(urlDialog.findViewById(R.id.btnInputUrls));
        assertEquals("The urls can't be empty!", loginFailedMessage());
        // The error dialog is dismissed so the next loginFailedMessage waits for a new dialog and
        // does not read this one again.
        latestDialog().dismiss();
        type(root, R.id.etInputUrls, "not a url");
        click(urlDialog.findViewById(R.id.btnInputUrls));
        assertEquals("Your input urls not valid", loginFailedMessage());
        latestDialog().dismiss();

        String url = server().url();
        // The trailing slash is removed from the server URL (this assumes the URL ends with one);
        // the dialog is expected to add it back.
        type(root, R.id.etInputUrls, url.substring(0, url.length() - 1));
        click(urlDialog.findViewById(R.id.btnInputUrls));
        // A closed dialog means the URL was accepted.
        assertFalse(urlDialog.isShowing());
        fillLogin(login, 1, ADMIN, "admin123");
        click(login, R.id.btnLoginEmail);
        // setServerUrl is never called in this test, so reaching home shows the login used the
        // address from the dialog.
        follow(HomePageTabActivity.class);
    }
}
