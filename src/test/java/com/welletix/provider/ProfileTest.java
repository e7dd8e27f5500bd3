/*
 * Checks the provider's own profile screen, the password-gated edit screen and the reviews list,
 * opened from the drawer. Each test builds the drawer, opens the profile from the menu and reads
 * views and the server's stored profile through api. Editing is reached through passwordDialog,
 * which enters a password into the verification dialog; a wrong password keeps the profile, and a
 * right one puts the edit fragment on top. Edits are checked on the screen, on the server and in a
 * Firebase node, and refused edits are checked to leave the server's phone number unchanged.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.gson.JsonObject;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.EditProfileFragment;
import com.welletix.provider.fragments.MyProfileFragment;
import com.welletix.provider.fragments.ReviewFragment;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J25 my profile, J26 edit profile after the password check, J28 reviews. */
public class ProfileTest extends DrawerScreenTest {
    @Test
    public void profileShowsTheProviderAsTheServerHasIt() throws Exception {
        DrawerActivity a = drawer();
        // Sets the provider as unavailable on the server first, so the gray circle can only come
        // from the server's answer.
        api("setspavailability", "status=0");
        View v = menu(a, R.id.nav_profile, MyProfileFragment.class).requireView();
        ImageView available = v.findViewById(R.id.iv_is_avaiable);
        // getCreatedFromResId tells which drawable resource the ImageView is showing.
        waitFor("availability from the server",
                () -> shadowOf(available.getDrawable()).getCreatedFromResId() == R.drawable.gray_circle);
        assertEquals("Paula Provider", text(v, R.id.tv_user_name));
        assertEquals("provider@example.com", text(v, R.id.tv_email_id));
        assertEquals("+1 5550100", text(v, R.id.tv_phone));
        assertEquals("3 reviews", text(v, R.id.txt_rating_reviews));
        // The profile has no company, so the company line is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.txt_company_name).getVisibility());
        RecyclerView services = (RecyclerView) v.findViewById(R.id.rv_service);
        assertEquals(3, services.getAdapter().getItemCount());
        assertEquals("Home cleaning", text(row(services, 0), R.id.txt_service));
    }

    /**
     * Opens the profile, taps edit and submits the password; the dialog is returned so a caller
     * can read the field's error.
     */
    private Dialog passwordDialog(DrawerActivity a, String password) {
        View v = menu(a, R.id.nav_profile, MyProfileFragment.class).requireView();
        v.findViewById(R.id.txt_edit_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_current_pass)).setText(password);
        dialog.findViewById(R.id.btn_verification).performClick();
        return dialog;
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsTheProfile() throws Exception {
        DrawerActivity a = drawer();
        Dialog dialog = passwordDialog(a, "Wrong1!");
        EditText field = dialog.findViewById(R.id.et_current_pass);
        // The server's message is set as the field's error, not shown in a separate dialog.
        waitFor("the server's answer", () -> field.getError() != null);
        assertEquals("The password you entered is incorrect.", field.getError().toString());
        // On a wrong password the dialog stays open and the profile stays the fragment in
        // frameContainer.
        assertTrue(dialog.isShowing());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof MyProfileFragment);
    }

    @Test
    public void editedProfileIsSavedAndReachesFirebase() throws Exception {
        DrawerActivity a = drawer();
        passwordDialog(a, "Passw0rd!");
        // A correct password replaces the profile with the edit fragment.
        View v = top(a, EditProfileFragment.class).requireView();
        assertEquals("+1", text(v, R.id.et_country_code));
        ((EditText) v.findViewById(R.id.et_first_name)).setText("Pia");
        ((EditText) v.findViewById(R.id.et_mobile_no)).setText("5550100123");
        // The screen ignores taps on the address within a second of the device's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the address starts the place autocomplete activity for a result.
        v.findViewById(R.id.tv_current_location).performClick();
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        // The autocomplete activity is built from the intent the app started, given a query and
        // confirmed, and its result is handed back to the drawer by hand.
        Activity place = Robolectric.buildActivity(AutocompleteActivity.class, search.intent).setup().get();
        ((EditText) place.findViewById(android.R.id.edit)).setText("place-rome-corso");
        place.findViewById(android.R.id.button1).performClick();
        waitFor("the chosen place", place::isFinishing);
        shadowOf(a).receiveResult(search.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals("Via del Corso 10, 00186 Roma RM, Italy", text(v, R.id.tv_current_location));
        v.findViewById(R.id.btn_update).performClick();
        // androidx AlertDialog is required because the framework ProgressDialog does not extend
        // it, so a spinner does not end the wait.
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        JsonObject server = api("getprofileforsp", "").getAsJsonObject("data");
        assertEquals("Pia", server.get("first_name").getAsString());
        // The chosen place's coordinates, street, state and the new phone are all compared as the
        // server returns them.
        assertEquals("41.9029", server.getAsJsonObject("spaddress").get("latitude").getAsString());
        assertEquals("12.4784", server.getAsJsonObject("spaddress").get("longitude").getAsString());
        assertEquals("Via del Corso 10", server.getAsJsonObject("spaddress").get("address").getAsString());
        assertEquals("Lazio", server.getAsJsonObject("spaddress").get("state").getAsString());
        assertEquals("5550100123", server.get("phone").getAsString());
        // The Firebase user node gets the full name, the new first name joined to the unchanged
        // last name.
        assertEquals("Pia Provider", ((Map<?, ?>) firebase("USERSDETAILS/PROVIDER/1")).get("name"));
        // Confirming the success dialog returns to the profile, which then shows the saved values.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View profile = top(a, MyProfileFragment.class).requireView();
        assertEquals("Pia Provider", text(profile, R.id.tv_user_name));
        // The phone line joins the country code and number with a space.
        assertEquals("+1 5550100123", text(profile, R.id.tv_phone));
    }

    @Test
    public void reviewsListTheCustomersReviewsNewestFirst() throws Exception {
        DrawerActivity a = drawer();
        // The rating row on the profile opens the reviews.
        menu(a, R.id.nav_profile, MyProfileFragment.class).requireView().findViewById(R.id.ll_rating_reviews).performClick();
        ReviewFragment reviews = top(a, ReviewFragment.class);
        assertEquals("Reviews of Paula", text(reviews.requireView(), R.id.toolbar_title));
        RecyclerView rv = list(reviews, R.id.rv_reviews, 3);
        // Newest first: row 0 holds the latest review and row 2 the oldest.
        assertEquals("Bruno Buyer", text(row(rv, 0), R.id.txt_name));
        assertEquals("Some windows were missed.", text(row(rv, 0), R.id.txt_noti_description));
        assertEquals("Great job, very thorough.", text(row(rv, 2), R.id.txt_noti_description));
        assertEquals(View.GONE, reviews.requireView().findViewById(R.id.rel_empty_list).getVisibility());
    }

    @Test
    public void reviewsRefreshWithoutNetworkStopsTheSpinner() throws Exception {
        DrawerActivity a = drawer();
        menu(a, R.id.nav_profile, MyProfileFragment.class).requireView().findViewById(R.id.ll_rating_reviews).performClick();
        ReviewFragment reviews = top(a, ReviewFragment.class);
        list(reviews, R.id.rv_reviews, 3);
        // Waits at least one second of wall-clock time so the list's paging has settled before the
        // refresh.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("the paging to settle", () -> System.currentTimeMillis() > settled);
        SwipeRefreshLayout swipe = reviews.requireView().findViewById(R.id.swipe_reviews);
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void shortMobileNumberIsRefusedBeforeSending() throws Exception {
        DrawerActivity a = drawer();
        passwordDialog(a, "Passw0rd!");
        // The stored number is 5550100, seven digits, and submitting it unchanged is refused
        // locally, so the dialog is read at once with no wait.
        top(a, EditProfileFragment.class).requireView().findViewById(R.id.btn_update).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter a valid mobile number.", text(refused.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void takenEmailShowsTheServersMessageAndChangesNothing() throws Exception {
        DrawerActivity a = drawer();
        passwordDialog(a, "Passw0rd!");
        View v = top(a, EditProfileFragment.class).requireView();
        ((EditText) v.findViewById(R.id.et_email_id)).setText("new.provider@example.com");
        ((EditText) v.findViewById(R.id.et_mobile_no)).setText("5550100123");
        v.findViewById(R.id.btn_update).performClick();
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This e-mail address is already registered.", text(refused.getWindow().getDecorView(), android.R.id.message));
        // After dismissing the message the edit screen is still on top and the server still has
        // the old phone, so nothing was saved.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        top(a, EditProfileFragment.class);
        assertEquals("5550100", api("getprofileforsp", "").getAsJsonObject("data").get("phone").getAsString());
    }
}
