/*
 * Tests password change from Settings. form opens the change-password fragment, fills both
 * password fields and submits. One test sends a valid password, enters the code the backend issued
 * for the address, and then signs in with the new password. The other test checks that a rule
 * failure and then a mismatch are each refused, and that no code was issued.
 */
package com.welletix.provider;

import static com.welletix.provider.SettingsTest.dialog;
import static com.welletix.provider.SettingsTest.message;
import static com.welletix.provider.SettingsTest.openSettings;
import static com.welletix.provider.SettingsTest.post;
import static com.welletix.provider.SettingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import com.welletix.provider.activities.OTPVerificationActivity;
import com.welletix.provider.fragments.ChangePasswordFragment;
import com.welletix.provider.fragments.SettingFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J37 change password: the password rules, the code by e-mail, then the new password works at sign-in. */
public class ChangePasswordTest extends AppTest {

    /**
     * Returns the fragment's view so a test can retype a field and submit again on the same
     * screen.
     */
    private static View form(AppCompatActivity a, String password, String confirm) {
        a.findViewById(R.id.txt_change_password).performClick();
        waitFor("the change password screen", () -> top(a) instanceof ChangePasswordFragment);
        View form = top(a).requireView();
        ((EditText) form.findViewById(R.id.et_new_pass)).setText(password);
        ((EditText) form.findViewById(R.id.et_confirm_pass)).setText(confirm);
        form.findViewById(R.id.btn_change_pass).performClick();
        return form;
    }

    @Test
    public void newPasswordConfirmedByCodeWorksAtSignIn() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        form(a, "N3w#secret", "N3w#secret");
        // Clicking tv_email in the newest dialog is what starts the code screen for a result,
        // which the next line reads back.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_email).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Robolectric records started activities without launching them, so the code screen is
        // built here from the recorded intent.
        OTPVerificationActivity otp = Robolectric.buildActivity(OTPVerificationActivity.class, started.intent).setup().get();
        // button1 is the positive button of a dialog the code screen shows before the code is
        // typed.
        dialog().findViewById(android.R.id.button1).performClick();
        ((EditText) otp.findViewById(R.id.txt_pin_entry)).setText(backend.otp("provider@example.com"));
        otp.findViewById(R.id.btn_submit).performClick();
        dialog().findViewById(android.R.id.button1).performClick();
        waitFor("the code screen to close", otp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        // Delivers the code screen's OK result back to settings, which Robolectric does not do by
        // itself.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor("settings again", () -> top(a) instanceof SettingFragment);
        // %23 is the form-encoded '#', so this signs in with N3w#secret.
        assertEquals(200, post("splogin", "email=provider@example.com&password=N3w%23secret", "").get("status").getAsInt());
    }

    @Test
    public void weakOrUnmatchedPasswordIsRefusedBeforeAnyCode() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        // Both fields match here, and the value differs from the accepted password only by its
        // lowercase first letter. So the refusal comes from the password rules.
        View screen = form(a, "n3w#secret", "n3w#secret");
        Dialog refused = dialog();
        assertEquals(a.getString(R.string.valid_regrex_password), message(refused));
        refused.findViewById(android.R.id.button1).performClick();
        ((EditText) screen.findViewById(R.id.et_new_pass)).setText("N3w#secret");
        screen.findViewById(R.id.btn_change_pass).performClick();
        // The new field now passes the rules, but the confirm field still holds the lowercase
        // value, so the mismatch message follows.
        assertEquals(a.getString(R.string.val_password_not_match), message(dialog()));
        // No code exists for the address, so neither refusal reached the code step.
        assertNull(backend.otp("provider@example.com"));
    }
}
