package com.welletix.provider;

import static com.welletix.provider.Ui.api;
import static com.welletix.provider.Ui.dialog;
import static com.welletix.provider.Ui.choose;
import static com.welletix.provider.Ui.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.UpdateAccountDetailsActivity;
import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J29-J31: bank account, PayPal e-mail and promo code from the drawer. */
public class PayoutsTest extends AppTest {
    /**
     * Signs in before the activity is built so the drawer starts with a logged-in user;
     * performIdentifierAction runs the menu item as a tap on it would.
     */
    private DrawerActivity home(String email, int menuItem) throws Exception {
        signedIn(email);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItem, 0);
        return drawer;
    }

    /**
     * Waits for the view first because fragment views can appear after the screen opens; the
     * wait's description uses the id's resource entry name.
     */
    private static TextView text(Activity activity, int id) {
        waitFor("view " + activity.getResources().getResourceEntryName(id), () -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /**
     * Bank details sit behind a password dialog; both accounts use the same password, so this
     * works for either.
     */
    private static void verifyPassword(DrawerActivity drawer) {
        drawer.findViewById(R.id.txt_bank_account).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        ((TextView) verify.findViewById(R.id.et_current_pass)).setText("Passw0rd!");
        verify.findViewById(R.id.btn_verification).performClick();
    }

    @Test
    public void bankAccountUpdateIsUnderReview() throws Exception {
        // Grants both the newer media permission and the older storage permission, so the document
        // picker can open on any SDK level the test runs on without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        DrawerActivity drawer = home("provider@example.com", R.id.nav_settings);
        text(drawer, R.id.txt_bank_account);
        verifyPassword(drawer);
        TextView status = text(drawer, R.id.txt_bank_status);
        // The status text is set only after the server answers the password check, hence the wait.
        waitFor("the approved status", () -> status.getText().toString().equals("Your banking information is approved."));

        drawer.findViewById(R.id.btn_update_bank_info).performClick();
        UpdateAccountDetailsActivity update = next(drawer, UpdateAccountDetailsActivity.class);
        // The form is filled from the server before it is edited; the date of birth shows here as
        // 12/04/1985, while getbankdetail later returns it as separate year, month and day fields.
        waitFor("the stored details", () -> text(update, R.id.et_first_name).getText().toString().equals("Paula"));
        assertEquals("12/04/1985", text(update, R.id.et_dob).getText().toString());
        text(update, R.id.et_bank_acc_no).setText("000999888777");
        text(update, R.id.et_ssn_no).setText("4321");
        TextView upload = text(update, R.id.txt_upload_doc);
        ((Spannable) upload.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(upload);
        // Answers the chooser the link opens by picking the entry at index 1.
        choose(1);
        File document = new File(update.getFilesDir(), "licence.jpg");
        // A three-byte file is written so the URI handed back points at a real file.
        Files.write(document.toPath(), new byte[]{1, 2, 3});
        // The activity the screen started for a result is answered by hand with RESULT_OK and the
        // file's URI.
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document)));
        // Runs the main-looper tasks due within the next second, so work queued after the pick is
        // done before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        update.findViewById(R.id.btn_save_account_detail).performClick();
        ok(dialog("Your bank details have been updated and are under review."));

        // Saving finishes the update screen; Robolectric does not deliver its result, so it is
        // passed to the drawer by hand using the update screen's result code.
        assertTrue(update.isFinishing());
        shadowOf(drawer).receiveResult(update.getIntent(), shadowOf(update).getResultCode(), null);
        assertEquals("Your banking information is under review.", status.getText().toString());
        // stripe_bank_approved drops to 0 while the new details are under review.
        assertEquals("0", api("getprofileforsp", "").get("stripe_bank_approved").getAsString());
        JsonObject bank = api("getbankdetail", "");
        // The date typed as 12/04/1985 is stored as year 1985, month 04 and day 12.
        assertEquals("1985-04-12", bank.get("year").getAsString() + "-" + bank.get("month").getAsString() + "-" + bank.get("day").getAsString());
    }

    @Test
    public void rejectedBankAccountShowsTheReason() throws Exception {
        DrawerActivity drawer = home("no.paypal@example.com", R.id.nav_settings);
        text(drawer, R.id.txt_bank_account);
        verifyPassword(drawer);
        // For the rejected account the server's reason appears as a dialog after the password
        // check.
        dialog("The routing number does not match the bank.");
        assertEquals("Your banking information was rejected.", text(drawer, R.id.txt_bank_status).getText().toString());
    }

    @Test
    public void payPalEmailIsResetAndUpdated() throws Exception {
        DrawerActivity drawer = home("provider@example.com", R.id.nav_settings);
        text(drawer, R.id.txt_paypal_account).performClick();
        TextView email = text(drawer, R.id.etEmailAddress);
        assertEquals("paula.payouts@example.com", email.getText().toString());
        drawer.findViewById(R.id.btn_reset_account_detail).performClick();
        // The reset button clears the stored address from the field.
        assertEquals("", email.getText().toString());
        email.setText("paula.new@example.com");
        drawer.findViewById(R.id.btn_update_account_detail).performClick();
        ok(dialog("Your PayPal e-mail address has been saved."));
        // After saving, the field is locked again and the reset button is shown for the next
        // change.
        assertFalse(email.isEnabled());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.btn_reset_account_detail).getVisibility());
        assertEquals("paula.new@example.com", api("spusers/get_paypal_information", "").get("paypal_email").getAsString());
    }

    @Test
    public void promoCodeIsAppliedAndShown() throws Exception {
        DrawerActivity drawer = home("provider@example.com", R.id.nav_promo_notification);
        // Lower case is typed; the screen and the server both show the code as WELCOME10.
        text(drawer, R.id.et_promo_code).setText("welcome10");
        drawer.findViewById(R.id.btn_apply_promo_code).performClick();
        TextView applied = text(drawer, R.id.txt_promo_text);
        waitFor("the applied code", () -> applied.getText().toString().equals("Promo code WELCOME10 applied"));
        assertEquals("10% off the service fee", text(drawer, R.id.txt_promo_code_percentage).getText().toString());
        assertEquals("WELCOME10", api("getprofileforsp", "").get("promocode").getAsString());
    }

    @Test
    public void expiredPromoCodeIsRefused() throws Exception {
        DrawerActivity drawer = home("provider@example.com", R.id.nav_promo_notification);
        text(drawer, R.id.et_promo_code).setText("OLD20");
        drawer.findViewById(R.id.btn_apply_promo_code).performClick();
        dialog("This promo code has expired.");
        assertEquals(View.GONE, drawer.findViewById(R.id.ll_hide_promo_detail).getVisibility());
        // The refused code is not stored, so the server still reports an empty promocode.
        assertEquals("", api("getprofileforsp", "").get("promocode").getAsString());
    }

    @Test
    public void expiredStoredPromoCodeIsRemoved() throws Exception {
        // Opening the promo screen for this account, whose stored code has expired, shows the
        // expiry dialog with no user action.
        DrawerActivity drawer = home("no.paypal@example.com", R.id.nav_promo_notification);
        dialog("This promo code has expired.");
        assertEquals(View.GONE, drawer.findViewById(R.id.ll_hide_promo_detail).getVisibility());
        // The locally saved user's promocode is read from preferences and must be cleared as well
        // as the server's.
        waitFor("the stored code removed", () -> KneebuProviderApplication.Companion.getLoggedInUser(
                KneebuProviderApplication.Companion.getPref()).getPromocode().isEmpty());
        assertEquals("", api("getprofileforsp", "").get("promocode").getAsString());
    }
}
