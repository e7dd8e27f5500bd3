/*
 * Runs a full provider sign-up through its picker screens, the e-mail code and the final routing,
 * and checks one refused form. pick taps a field that starts a picker for a result and runs that
 * picker as a real activity. It then returns the picker's result code and intent to the form. row
 * builds the picker action: it lays out a list until a row whose text matches exactly appears,
 * then taps a chosen view inside it. The signup test then checks the stored user, the Firebase
 * record and the spsignup fields.
 */
package com.welletix.provider;

import static com.welletix.provider.PasswordResetTest.pressOk;
import static com.welletix.provider.PasswordResetTest.type;
import static com.welletix.provider.SignInTest.firebase;
import static com.welletix.provider.SignInTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.welletix.provider.activities.OTPVerificationActivity;
import com.welletix.provider.activities.SelectCategoryActivity;
import com.welletix.provider.activities.SignInActivity;
import com.welletix.provider.activities.SignUpActivity;
import com.welletix.provider.models.SignUpModelData;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J06: sign up from the sign-in screen, through the code sent by e-mail, to choosing services. */
public class SignUpTest extends AppTest {

    /** Taps a field that opens a picker, lets the picker run and hands its result back. */
    private static void pick(Activity form, int field, Consumer<Activity> choose) {
        // The tap must start an activity for result; its intent both names the picker class and is
        // later matched when the result is delivered.
        form.findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity picker;
        try {
            // The picker is built from the class named in the intent's component and receives that
            // same intent, so it sees the extras the form sent.
            picker = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A component naming no loadable class fails the test as an assertion, not as a
            // checked exception.
            throw new AssertionError(e);
        }
        choose.accept(picker);
        // Only a finishing picker has set its final result, so the result is read after this wait.
        waitFor("the picker to finish", picker::isFinishing);
        // Passing started.intent lets the shadow match the pending request, so the form's
        // onActivityResult receives its own request code.
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Consumer<Activity> row(int list, String text, int target) {
        // The returned action runs inside pick once the picker is set up, so it can only look at
        // views the picker has created.
        return picker -> {
            RecyclerView rows = picker.findViewById(list);
            View[] found = new View[1];
            waitFor(text + " in the list", () -> {
                // A RecyclerView creates children only for the space it is given. A 40000-pixel
                // height lets a long list, such as countries, bind far more rows than a phone
                // screen. Repeating measure and layout on each check picks up rows from data that
                // arrived late.
                rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 1080, 40000);
                // The loop ends at the first row that shows the text; duplicates further down are
                // ignored.
                for (int i = 0; i < rows.getChildCount() && found[0] == null; i++) {
                    if (shows(rows.getChildAt(i), text)) found[0] = rows.getChildAt(i);
                }
                return found[0] != null;
            });
            // The click goes to the target view inside the row, for lists whose click handler sits
            // on a child rather than on the row.
            found[0].findViewById(target).performClick();
        };
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the CharSequence as it stands, styled or not, and needs an exact,
        // case-sensitive match. Buttons are TextViews, so their labels count too.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        // A plain View that is not a TextView cannot show text, so the search goes no deeper.
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void aNewProviderSignsUpWithAnEmailedCodeAndGoesOnToChooseServices() throws Exception {
        // This image permission is granted first so the ID-document upload opens its image flow
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SignInActivity signIn = SignInTest.openSignIn();
        signIn.findViewById(R.id.tv_sign_up).performClick();
        // Sign-up is reached the way a user does, from the sign-in screen's link.
        SignUpActivity form = next(signIn, SignUpActivity.class);

        type(form, R.id.et_first_name, "Nora");
        type(form, R.id.et_last_name, "Newton");
        type(form, R.id.et_email_id, "nora@example.com");
        // The country code comes from the same country list as the country name. Choosing "United
        // States" gives the code 1 that the stored user carries later.
        pick(form, R.id.et_country_code, row(R.id.rv_country_code_list, "United States", R.id.rel_country_code));
        type(form, R.id.et_mobile_no, "4155550123");
        type(form, R.id.et_password, "Str0ng!pass");
        pick(form, R.id.et_country_name, row(R.id.rv_country_code_list, "United States", R.id.rel_country_code));
        pick(form, R.id.et_state, row(R.id.rv_state_name, "California", R.id.txt_state_name));
        // The place picker gets a place id typed into its text field and confirmed with the
        // positive button; the form then fills the address from that place.
        pick(form, R.id.tv_current_location, place -> {
            ((EditText) place.findViewById(android.R.id.edit)).setText("place-sf-market");
            place.findViewById(android.R.id.button1).performClick();
        });
        // The address details arrive asynchronously. A non-empty postcode shows they are in, and
        // spsignup later carries 94105.
        waitFor("the address details", () -> ((TextView) form.findViewById(R.id.et_zip_code)).length() > 0);
        form.findViewById(R.id.et_dob).performClick();
        // The date-of-birth dialog is accepted as it opens, with its preset date.
        pressOk();
        type(form, R.id.et_ssn_no, "1234");
        // The language picker is multi-select: a row's tap only marks English, and Done returns
        // the choice.
        pick(form, R.id.et_spoken_lang, languages -> {
            row(R.id.rv_state_name, "English", R.id.rel_country_code).accept(languages);
            languages.findViewById(R.id.txtDone).performClick();
        });
        form.findViewById(R.id.iv_upload_doc).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        File document = new File(form.getCacheDir(), "id.jpg");
        Files.write(document.toPath(), new byte[]{1, 2, 3});
        // The crop screen is answered with RESULT_OK and its result URI pointing at a three-byte
        // file in the cache, which stands for the uploaded ID image.
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(document)));
        // The crop screen's launch was answered above: take it off the queue of started screens.
        waitFor("the crop result", () -> true);
        // Any intents still queued are cleared, so next(form, ...) below sees only the screen that
        // sign-up starts.
        while (shadowOf(form).getNextStartedActivity() != null) { }
        ((CompoundButton) form.findViewById(R.id.rb_cleared_bg_check)).setChecked(true);
        ((CompoundButton) form.findViewById(R.id.cb_terms)).setChecked(true);

        form.findViewById(R.id.btn_sign_up).performClick();
        // Tapping sign up opens a dialog for choosing how the code is sent. tv_email picks e-mail,
        // and the OTP screen follows.
        waitFor("the channel choice", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_email) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_email).performClick();
        OTPVerificationActivity otp = next(form, OTPVerificationActivity.class);
        // Both must hold: the backend has issued a code for this address, and the screen shows its
        // message dialog, which pressOk then dismisses.
        waitFor("the code to be sent", () -> backend.otp("nora@example.com") != null && shownMessage() != null);
        pressOk();
        // The code the backend issued is typed in, as the user would copy it from the e-mail.
        type(otp, R.id.txt_pin_entry, backend.otp("nora@example.com"));
        otp.findViewById(R.id.btn_submit).performClick();
        next(otp, SelectCategoryActivity.class);

        SignUpModelData user = KneebuProviderApplication.Companion.getLoggedInUser(KneebuProviderApplication.Companion.getPref());
        assertEquals("nora@example.com", user.getEmail());
        // The stored user keeps the dialling code and number apart. United States plus 4155550123
        // joins to "1-4155550123".
        assertEquals("1-4155550123", user.getCountry_code() + "-" + user.getPhone());
        // The new provider's Firebase record, keyed by the id the backend assigned, holds the
        // first and last name joined with a space.
        assertEquals("Nora Newton", ((Map<?, ?>) firebase("USERSDETAILS/PROVIDER/" + user.getId())).get("name"));
        Map<String, String> sent = backend.received("spsignup");
        assertEquals("California", sent.get("state"));
        assertEquals("94105", sent.get("postcode"));
        assertEquals("English", sent.get("spoken_language"));
    }

    @Test
    public void aBadEmailIsMarkedAndNothingIsSent() {
        // The form is built directly, without the sign-in screen, since only its validation is
        // tested.
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(form, R.id.et_first_name, "Nora");
        type(form, R.id.et_last_name, "Newton");
        type(form, R.id.et_email_id, "nora@example");
        form.findViewById(R.id.btn_sign_up).performClick();
        // The invalid e-mail is reported as the field's own error rather than in a dialog;
        // String.valueOf turns the CharSequence into text.
        assertEquals(form.getString(R.string.val_invalid_email), String.valueOf(((EditText) form.findViewById(R.id.et_email_id)).getError()));
        // No isuserexistforsp request went out, so the e-mail is checked before the
        // account-existence lookup.
        assertNull(backend.received("isuserexistforsp"));
    }
}
