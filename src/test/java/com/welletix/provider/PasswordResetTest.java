/*
 * Drives the forgot-password journey on Robolectric, from the sign-in screen through the e-mail
 * route, the code screen and the new-password screen, and then signs in with the new password. A
 * second test builds the new-password screen directly and checks that a rule-breaking password and
 * a mismatched confirmation are both refused before the backend receives any change request. The
 * static helpers type and pressOk are shared by the steps: type fills a field and pressOk confirms
 * the dialog the screen shows.
 */
package com.welletix.provider;

import static com.welletix.provider.SignInTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.OTPVerificationActivity;
import com.welletix.provider.activities.ResetChangePasswordActivity;
import com.welletix.provider.activities.ResetPasswordActivity;
import com.welletix.provider.activities.SignInActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J05: forgot password, through the code sent by e-mail, to the new password working at sign-in. */
public class PasswordResetTest extends AppTest {

    /**
     * Fills an EditText found by view id; the cast throws ClassCastException if the id names a
     * view of another type.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Presses OK on the dialog shown last, once it is not the progress dialog. */
    static void pressOk() {
        // A one-element array lets the lambda store the dialog it found, since a lambda can only
        // capture effectively final locals.
        Dialog[] shown = new Dialog[1];
        // The condition only holds for a showing dialog that is not a ProgressDialog, so a spinner
        // shown while a request runs is skipped rather than pressed.
        waitFor("a dialog", () -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing()
                && !(shown[0] instanceof ProgressDialog));
        // Both the AndroidX and the framework AlertDialog are accepted; any other Dialog type
        // fails the cast in the else branch.
        if (shown[0] instanceof AlertDialog) {
            ((AlertDialog) shown[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) shown[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void aCodeByEmailLetsTheUserSetANewPasswordThatSignsIn() {
        SignInActivity signIn = SignInTest.openSignIn();
        signIn.findViewById(R.id.txt_forgot_password).performClick();
        // Forgot password opens a chooser dialog, and tv_email picks the e-mail route to the reset
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_email).performClick();
        ResetPasswordActivity reset = next(signIn, ResetPasswordActivity.class);
        type(reset, R.id.et_email_id, "provider@example.com");
        reset.findViewById(R.id.btn_submit).performClick();
        // Both parts must hold: the backend must have a code for the address so it can be typed
        // later, and a message must be showing for pressOk to dismiss.
        waitFor("the code to be sent", () -> backend.otp("provider@example.com") != null && shownMessage() != null);
        pressOk();

        OTPVerificationActivity otp = next(reset, OTPVerificationActivity.class);
        // The code typed is the one the backend stored for this address, as the user would copy it
        // from the e-mail.
        type(otp, R.id.txt_pin_entry, backend.otp("provider@example.com"));
        otp.findViewById(R.id.btn_submit).performClick();
        ResetChangePasswordActivity change = next(otp, ResetChangePasswordActivity.class);
        type(change, R.id.et_new_pass, "N3w-Secret");
        type(change, R.id.et_confirm_pass, "N3w-Secret");
        change.findViewById(R.id.bt_change_pw).performClick();
        waitFor("the reset to be confirmed", () -> shownMessage() != null);
        pressOk();

        SignInActivity again = next(change, SignInActivity.class);
        while (shadowOf(again).getNextStartedActivity() != null) ;
        type(again, R.id.et_email_id, "provider@example.com");
        type(again, R.id.et_password, "N3w-Secret");
        again.findViewById(R.id.btn_sign_in).performClick();
        next(again, DrawerActivity.class);
    }

    @Test
    public void aNewPasswordMustFollowTheRulesAndMatchItsConfirmation() {
        // Builds the change screen with the extras it expects after a code check, so the test can
        // skip the e-mail steps.
        ResetChangePasswordActivity change = Robolectric.buildActivity(ResetChangePasswordActivity.class,
                new Intent().putExtra("user_email", "provider@example.com").putExtra("otp_type", "email")
                        .putExtra("user_entered_otp", "123456")).setup().get();
        // A lowercase-and-digits password is expected to fail the password rule and show the
        // rule's message.
        type(change, R.id.et_new_pass, "newsecret1");
        type(change, R.id.et_confirm_pass, "newsecret1");
        change.findViewById(R.id.bt_change_pw).performClick();
        assertEquals(change.getString(R.string.valid_regrex_password), shownMessage());
        pressOk();
        type(change, R.id.et_new_pass, "N3w-Secret");
        // The two values differ only by a trailing letter, so the rule passes and only the match
        // check can fail.
        type(change, R.id.et_confirm_pass, "N3w-Secrets");
        change.findViewById(R.id.bt_change_pw).performClick();
        assertEquals(change.getString(R.string.val_password_not_match), shownMessage());
        // A null here shows the backend received no changefpPasswordforsp call after either
        // refusal.
        assertNull(backend.received("changefpPasswordforsp"));
    }
}
