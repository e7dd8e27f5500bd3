/*
 * Drives the provider sign-in screen under Robolectric and checks where each kind of account
 * lands, what is stored in preferences and Firebase, and which form fields reach the backend's
 * splogin call. openSignIn builds the screen and clears the screens it started while opening.
 * signIn builds on it and taps the sign-in button with the given e-mail and password. shownMessage
 * reads the error or server text from the latest dialog, and firebase reads a database path once.
 * The location test swaps the platform geocoder for RomeGeocoder and feeds a GPS fix, so the
 * country it finds travels with the login.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.PayPalDetailActivity;
import com.welletix.provider.activities.SelectCategoryActivity;
import com.welletix.provider.activities.SignInActivity;
import com.welletix.provider.fcm.MyFirebaseInstanceIDService;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** J02 sign in, J03 fingerprint sign-in, J04 country and currency on the sign-in screen, J13 device token. */
public class SignInTest extends AppTest {

    /** The sign-in screen, past its location permission request. */
    static SignInActivity openSignIn() {
        // setup takes the activity through create, start and resume. Robolectric's
        // getNextStartedActivity removes the intent it returns, so the loop after this line
        // empties the queue. A later next() or getNextStartedActivity then sees only what the
        // sign-in button starts.
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    static SignInActivity signIn(String email, String password) {
        // The fields are filled on a freshly opened screen, so no text is left over from an
        // earlier call; the activity is returned for the caller to follow.
        SignInActivity a = openSignIn();
        ((EditText) a.findViewById(R.id.et_email_id)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_sign_in).performClick();
        return a;
    }

    /** The message of the dialog shown last (the app shows errors and server messages in dialogs). */
    static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is the loading spinner, not a message, so it counts as no message. A
        // dismissed dialog also gives null, so a stale error never matches.
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Object firebase(String path) {
        // The listener answers asynchronously, so this one-element array carries the value out of
        // the anonymous class. A cancelled read or an empty path leaves it null.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The path doubles as the wait's label, which names what was awaited.
        waitFor(path, () -> value[0] != null);
        return value[0];
    }

    @Test
    public void signInStoresTheUserAndGoesHome() {
        SignInActivity a = signIn("provider@example.com", "Passw0rd!");
        next(a, DrawerActivity.class);
        // The stored user must be the account's id 1 with the log-off flag cleared, so a relaunch
        // treats the provider as signed in.
        assertEquals(1, KneebuProviderApplication.Companion.getLoggedInUser(KneebuProviderApplication.Companion.getPref()).getId());
        assertFalse(KneebuProviderApplication.Companion.isLogoff());
        // Signing in also writes the provider's record under USERSDETAILS/PROVIDER/<id>; its name
        // field holds the account's display name.
        assertEquals("Paula Provider", ((Map<?, ?>) firebase("USERSDETAILS/PROVIDER/1")).get("name"));
    }

    @Test
    public void accountsWithoutServicesOrPayPalGoToSetUpThem() {
        // The same password leads to different screens by account state: an account without
        // services goes to choosing a category, and one without PayPal goes to the PayPal details.
        next(signIn("new.provider@example.com", "Passw0rd!"), SelectCategoryActivity.class);
        next(signIn("no.paypal@example.com", "Passw0rd!"), PayPalDetailActivity.class);
    }

    @Test
    public void badInputIsRefusedWithoutARequestAndAWrongPasswordShowsTheServersMessage() {
        // "provider@example" has no dot after the @, so the e-mail check refuses it before the
        // password is looked at.
        Activity a = signIn("provider@example", "Passw0rd!");
        assertEquals(a.getString(R.string.val_invalid_email), shownMessage());
        signIn("provider@example.com", "");
        assertEquals(a.getString(R.string.val_enter_password), shownMessage());
        // A null from backend.received means neither refused form produced a splogin request, so
        // validation runs before any network call.
        assertNull(backend.received("splogin"));

        Activity b = signIn("provider@example.com", "wrong");
        // A wrong password reaches the server, and its reply text is shown verbatim in a dialog.
        // The null that follows shows the screen stays put.
        waitFor("the server's message", () -> "The password you entered is incorrect.".equals(shownMessage()));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void fingerprintSignsInALoggedOffUserWithoutPassword() throws Exception {
        signedIn("no.paypal@example.com");
        // These two preference flags make the screen offer the fingerprint dialog to a user who
        // logged off, in place of the password form.
        KneebuProviderApplication.Companion.getPref().edit().putBoolean("is_log_off", true)
                .putBoolean("show_finger_print_dialog", true).apply();
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        // The sensor is configured before the activity is built, so the screen's hardware and
        // enrolment checks find one enrolled fingerprint.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        waitFor("the fingerprint dialog", () -> a.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") != null);
        // This drives the success callback of the authentication the dialog started, as a matching
        // finger would.
        sensor.authenticationSucceeds();
        // This account has no PayPal details, so a successful fingerprint sign-in routes like a
        // password sign-in, to the PayPal screen, and clears the log-off flag.
        next(a, PayPalDetailActivity.class);
        assertFalse(KneebuProviderApplication.Companion.isLogoff());
    }

    /** The platform geocoder, answering every fix with an address in Rome. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: every call yields this single Italian
            // address.
            Address rome = new Address(Locale.ITALY);
            rome.setCountryName("Italy");
            rome.setCountryCode("IT");
            rome.setLocality("Rome");
            rome.setAdminArea("Lazio");
            return Collections.singletonList(rome);
        }
    }

    @Test
    @Config(shadows = RomeGeocoder.class)
    public void theDetectedCountryAndCurrencyAreStoredAndSentWithTheLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location permission is granted before the screen opens, so it goes straight to
        // requesting location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With the GPS provider enabled, the LocationManager shadow accepts the simulated fixes
        // below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        SignInActivity a = openSignIn();
        // Play services' location-settings check needs Google's services, absent here: the screen gets
        // the OK of its settings dialog, as after the user agrees.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        // onActivityResult is protected in Activity, hence reflection and setAccessible. The call
        // still dispatches to the screen's own override.
        result.setAccessible(true);
        result.invoke(a, 1, Activity.RESULT_OK, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated again on each check, because the screen may register its location
        // listener after the first attempt. The loop ends once the screen has stored a current
        // latitude and longitude.
        waitFor("location updates", () -> {
            shadowOf(locations).simulateLocation(fix);
            return KneebuProviderApplication.Companion.getCurrentLatLong(KneebuProviderApplication.Companion.getPref()) != null;
        });
        // The geocoded country, Italy, must have led to EUR being stored as the currency.
        assertEquals("EUR", KneebuProviderApplication.Companion.getCurrencyData(KneebuProviderApplication.Companion.getPref()).getCurrency_code());

        ((EditText) a.findViewById(R.id.et_email_id)).setText("provider@example.com");
        ((EditText) a.findViewById(R.id.et_password)).setText("Passw0rd!");
        a.findViewById(R.id.btn_sign_in).performClick();
        next(a, DrawerActivity.class);
        // The login carries the geocoded country name, "Italy", not the code "IT".
        assertEquals("Italy", backend.received("splogin").get("country"));
    }

    @Test
    public void aNewPushTokenIsSentWithTheNextSignIn() {
        // The token arrives through the service before any sign-in. The following login must pass
        // it as device_token.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("token-42");
        next(signIn("provider@example.com", "Passw0rd!"), DrawerActivity.class);
        assertEquals("token-42", backend.received("splogin").get("device_token"));
    }
}
