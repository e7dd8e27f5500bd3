/*
 * Robolectric tests of the settings screen, opened from the drawer's menu for the signed-in
 * provider. They check where each row leads, the password check in front of the bank account, the
 * language choice and logging out. Language is checked three ways: an EventBus subscriber records
 * the announcement, the stored setting is read, and the backend reports the language of a later
 * request. Logging out is checked on the device and on the backend: post sends raw form requests
 * with an access token taken before logout, so the test can see the server refuse that token
 * afterwards.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.SignInActivity;
import com.welletix.provider.fragments.AboutUsFragment;
import com.welletix.provider.fragments.ChangePasswordFragment;
import com.welletix.provider.fragments.SettingFragment;
import com.welletix.provider.fragments.ShowAccountInfo;
import com.welletix.provider.fragments.ThreadListFragment;
import com.welletix.provider.fragments.UpdatePaypalAccountData;
import com.welletix.provider.utils.Events;
import org.greenrobot.eventbus.EventBus;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J36 settings, J39 app language, J40 log out (also when the server ends the session). */
public class SettingsTest extends AppTest {

    /**
     * The rows open one after another without going back. After the loop the top screen is the
     * PayPal account screen, which is why its email field is checked next.
     */
    @Test
    public void rowsOpenTheirScreensAndTheBankAccountAsksForThePassword() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        int[] rows = {R.id.txt_change_password, R.id.txt_support_tickets, R.id.txt_about_us, R.id.txt_paypal_account};
        Class<?>[] screens = {ChangePasswordFragment.class, ThreadListFragment.class, AboutUsFragment.class,
                UpdatePaypalAccountData.class};
        for (int i = 0; i < rows.length; i++) {
            Class<?> screen = screens[i];
            a.findViewById(rows[i]).performClick();
            waitFor(screen.getSimpleName(), () -> screen.isInstance(top(a)));
        }
        assertEquals("paula.payouts@example.com", text(top(a), R.id.etEmailAddress));
        // Popping the back stack returns to the settings screen, so the bank account row can be
        // found in the activity again.
        a.getSupportFragmentManager().popBackStackImmediate();

        a.findViewById(R.id.txt_bank_account).performClick();
        // The latest dialog is read right after the click, without waiting, so this relies on the
        // password dialog being shown during that click.
        Dialog verify = ShadowDialog.getLatestDialog();
        EditText password = verify.findViewById(R.id.et_current_pass);
        password.setText("Wrong1!x");
        verify.findViewById(R.id.btn_verification).performClick();
        waitFor("the wrong password error", () -> password.getError() != null);
        // A wrong password must set an error on the field and leave the bank account screen
        // closed.
        assertFalse(top(a) instanceof ShowAccountInfo);
        password.setText("Passw0rd!");
        verify.findViewById(R.id.btn_verification).performClick();
        waitFor("the bank account status", () -> top(a) instanceof ShowAccountInfo
                && a.getString(R.string.your_banking_info_approved).equals(text(top(a), R.id.txt_bank_status)));
    }

    public static class Heard {
        final List<String> messages = new ArrayList<>();

        @Subscribe
        public void on(Events.FragmentActivityMessage message) {
            messages.add(message.getMessage());
        }
    }

    @Test
    public void chosenLanguageIsStoredAnnouncedAndSentWithLaterRequests() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        // The try/finally unregisters the listener even when an assertion fails, so the default
        // bus does not keep it for later tests.
        try {
            a.findViewById(R.id.txt_app_language).performClick();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Clicks the choice at position 2 of the language dialog's list, with its view built
            // from the adapter, as a tap would.
            choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
            waitFor("Swedish to be stored", () -> "sv".equals(KneebuProviderApplication.Companion.getSelectedLang()));
            assertTrue(heard.messages.contains(a.getString(R.string.refresh_language)));
        } finally {
            EventBus.getDefault().unregister(heard);
        }
        a.findViewById(R.id.txt_about_us).performClick();
        waitFor("the about page", () -> top(a) instanceof AboutUsFragment && "About us".equals(text(top(a), R.id.toolbar_title)));
        // The about page is loaded after the choice, so the language the backend recorded for its
        // request must be "sv".
        assertEquals("sv", backend.language());
    }

    @Test
    public void logOutEndsTheSessionAndShowsSignIn() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        // The token is read before logging out, because logging out removes user_info_json from
        // the preferences.
        String token = token();
        a.findViewById(R.id.txt_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(a, SignInActivity.class);
        assertFalse(KneebuProviderApplication.Companion.isLogin());
        assertNull(KneebuProviderApplication.Companion.getPref().getString("user_info_json", null));
        // The old token must now be refused: the backend's JSON status for getprofileforsp is 401.
        assertEquals(401, post("getprofileforsp", "", token).get("status").getAsInt());
    }

    @Test
    public void sessionEndedByTheServerLeadsToSignIn() throws Exception {
        signedIn("provider@example.com");
        // The session is ended on the server only; the stored login stays. Starting the drawer
        // must then discover the ended session and open sign-in.
        post("logout", "", token());
        AppCompatActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        next(a, SignInActivity.class);
        assertFalse(KneebuProviderApplication.Companion.isLogin());
    }

    /** The drawer (for the stored user) with the settings screen opened from its menu. */
    static AppCompatActivity openSettings() {
        AppCompatActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Waits for the settings fragment to become the top of frameContainer, since the menu
        // action only starts the change.
        waitFor("the settings screen", () -> top(a) instanceof SettingFragment);
        return a;
    }

    static Fragment top(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** The message dialog now showing (not the progress dialog). */
    static Dialog dialog() {
        // Only a showing dialog with a system message view counts, which excludes the progress
        // dialog and custom layouts.
        waitFor("a message dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(android.R.id.message) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String token() {
        String user = KneebuProviderApplication.Companion.getPref().getString("user_info_json", "{}");
        // With no stored user the "{}" default has no access_token, and the call fails.
        return JsonParser.parseString(user).getAsJsonObject().get("access_token").getAsString();
    }

    /** Posts a form to the backend with the given access token and returns its answer. */
    static JsonObject post(String path, String form, String token) throws Exception {
        // Checked exceptions pass to the test. The reply body is parsed whatever the HTTP code, so
        // callers read the JSON status field.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(System.getProperty("backend.url") + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("accesstoken", token)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(reply.body()).getAsJsonObject();
    }
}
