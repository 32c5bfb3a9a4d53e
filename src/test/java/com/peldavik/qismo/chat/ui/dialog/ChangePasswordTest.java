/*
 * Tests the password change dialog opened from the profile screen. Each test reaches the form
 * through form(), fills its three fields with fill(), taps save, and then reads the error labels
 * or the resulting alert. signsIn checks the outcome by posting credentials straight to the
 * server's login endpoints, so a test proves whether the password really changed or stayed the
 * same.
 */
package com.peldavik.qismo.chat.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.lordera.agent.ChatMultichannel;
import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.IntroActivity;
import com.peldavik.qismo.chat.ui.activity.ProfileActivity;

import org.junit.Test;

/** H3: changing the password from the profile screen. */
public class ChangePasswordTest extends AppTestCase {

    @Test
    public void everyFieldIsCheckedBeforeSending() {
        // Role 1 opens its own profile, and the check further down signs in with ADMIN.
        View form = form(openProfile(1));
        // Saving with every field empty marks all three as required.
        click(form.findViewById(R.id.btn_save));
        for (int id : new int[]{R.id.tv_old_pass_empty, R.id.tv_new_pass_empty, R.id.tv_repeate_new_pass_empty}) {
            assertEquals("This field is required.", shown(form, id));
        }
        // "abc12" has 5 characters, one short of the 6 minimum, and the repeat differs, so only
        // the old password label clears.
        fill(form, "admin123", "abc12", "abc13");
        click(form.findViewById(R.id.btn_save));
        assertFalse(form.findViewById(R.id.tv_old_pass_empty).isShown());
        assertEquals("Please enter at least 6 characters.", shown(form, R.id.tv_new_pass_empty));
        assertEquals("Please enter the same value again.", shown(form, R.id.tv_repeate_new_pass_empty));
        // "secret1" has 7 characters, so the length check passes, but the repeat still differs.
        fill(form, "admin123", "secret1", "secret2");
        click(form.findViewById(R.id.btn_save));
        assertFalse(form.findViewById(R.id.tv_new_pass_empty).isShown());
        assertEquals("Please enter the same value again.", shown(form, R.id.tv_repeate_new_pass_empty));
        // No request went through, so the old password still signs in.
        assertTrue(signsIn(ADMIN, "admin123"));
    }

    @Test
    public void adminChangesPasswordAfterAWrongOldOne() {
        View form = form(openProfile(1));
        fill(form, "admin999", "secret1", "secret1");
        click(form.findViewById(R.id.btn_save));
        // A wrong old password comes back as a server alert, which is dismissed so the same form
        // can be filled again.
        waitForAlert("old password does not match").dismiss();
        fill(form, "admin123", "secret1", "secret1");
        click(form.findViewById(R.id.btn_save));
        waitForAlert("Your password has been updated");
        // After the change the new password works and the old one is refused.
        assertTrue(signsIn(ADMIN, "secret1"));
        assertFalse(signsIn(ADMIN, "admin123"));
    }

    @Test
    public void supervisorMustLogOutAfterTheChange() {
        // Role 3 signs in with SPV. Its profile shows save but hides the role row.
        ProfileActivity profile = openProfile(3);
        assertTrue(profile.findViewById(R.id.btn_save).isShown());
        assertFalse(profile.findViewById(R.id.container_role).isShown());
        View form = form(profile);
        // The form's dialog is kept so the test can check that it closes after success.
        Dialog dialog = shownDialog(R.id.et_old_password);
        fill(form, "spv123", "secret1", "secret1");
        click(form.findViewById(R.id.btn_save));
        Dialog locked = waitForAlert("Your password has been updated, please logout your account to get access to inbox");
        assertFalse(dialog.isShowing());
        // Back does not close this alert, which leaves Logout as the only way on.
        locked.onBackPressed();
        assertTrue(locked.isShowing());
        assertEquals("Logout", text(locked.getWindow().getDecorView(), R.id.btn_alert));
        click(locked.findViewById(R.id.btn_alert));
        follow(IntroActivity.class);
        // After Logout no login is stored and the app is back on Intro.
        assertFalse(ChatMultichannel.getInstance().getUserRepository().checkUserlogin());
        assertTrue(signsIn(SPV, "secret1"));
    }

    /** Taps Change Password and returns the form. */
    private View form(ProfileActivity profile) {
        click(profile, R.id.btn_profile_change_pass);
        return shownDialog(R.id.et_old_password).getWindow().getDecorView();
    }

    private void fill(View form, String old, String fresh, String repeat) {
        type(form, R.id.et_old_password, old);
        type(form, R.id.et_new_password, fresh);
        type(form, R.id.et_repeat_new_password, repeat);
    }

    /**
     * Asserts the label is visible before reading it, so stale text on a hidden label cannot pass.
     */
    private String shown(View form, int id) {
        assertTrue(form.findViewById(id).isShown());
        return text(form, id);
    }

    /** Whether the server stand-in takes the email and password at its login. */
    private static boolean signsIn(String email, String password) {
        // The body is form-encoded. ADMIN uses the auth endpoint and every other email uses the
        // agent endpoint under APP_ID. A sign-in counts as successful when the JSON answer has a
        // "data" key.
        String form = "email=" + email + "&password=" + password;
        return serverCall("POST", email.equals(ADMIN) ? "api/v1/auth" : "api/v1/" + APP_ID + "/agent_auth", form).has("data");
    }
}
