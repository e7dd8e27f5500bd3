/*
 * Tests the drawer activity's menu, home's availability switch, and opening push notifications.
 * top returns the fragment in frameContainer, and drawer waits until that is home. server calls an
 * endpoint with the stored access token, to change or read backend state directly. waitForStart
 * returns the next started intent without building its activity. Each push test builds
 * ReadNotificationActivity or DrawerActivity with a notification's extras, then checks the screen
 * reached and the counts.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.ReadNotificationActivity;
import com.welletix.provider.activities.SignInActivity;
import com.welletix.provider.fragments.ChatHistoryFragment;
import com.welletix.provider.fragments.CompletedRequestDetailFragment;
import com.welletix.provider.fragments.HomeFragment;
import com.welletix.provider.fragments.MyEarningsHomeFragment;
import com.welletix.provider.fragments.MyProfileFragment;
import com.welletix.provider.fragments.MyServiceRequestsHomeFragment;
import com.welletix.provider.fragments.NotificationFragment;
import com.welletix.provider.fragments.PromoDiscountFragment;
import com.welletix.provider.fragments.SettingFragment;
import com.welletix.provider.fragments.ThreadMessagesFragment;
import com.welletix.provider.utils.AppConstants;
import backend.Backend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J10 drawer, J11 home, J12 a push notification opened. */
public class DrawerHomeTest extends AppTest {
    /**
     * frameContainer holds the current screen, so its fragment is what the user sees.
     */
    static Fragment top(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    static DrawerActivity drawer() {
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Returns only once home is in the container, so every test starts from the same screen.
        waitFor("home", () -> top(a) instanceof HomeFragment);
        return a;
    }

    @Test
    public void menuOpensEachScreenOverHomeAndShowsUnreadCount() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = drawer();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // The seeded provider has 3 unread notifications and 2 unread chats, shown as text in the
        // menu items' action views.
        assertEquals("3", ((TextView) nav.getMenu().findItem(R.id.nav_notifications).getActionView()).getText().toString());
        assertEquals("2", ((TextView) nav.getMenu().findItem(R.id.nav_chats).getActionView()).getText().toString());
        // Map.of has no fixed order, so the screens open in arbitrary order. Each must still leave
        // exactly one back-stack entry, so a menu screen replaces the previous one instead of
        // stacking on it.
        Map<Integer, Class<?>> screens = Map.of(R.id.nav_service_requests, MyServiceRequestsHomeFragment.class,
                R.id.nav_my_earnings, MyEarningsHomeFragment.class, R.id.nav_profile, MyProfileFragment.class,
                R.id.nav_promo_notification, PromoDiscountFragment.class, R.id.nav_notifications, NotificationFragment.class,
                R.id.nav_chats, ChatHistoryFragment.class, R.id.nav_settings, SettingFragment.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            nav.getMenu().performIdentifierAction(e.getKey(), 0);
            // Presence alone is not enough. The fragment must also be resumed before the back
            // stack is counted.
            waitFor(e.getValue().getSimpleName(), () -> e.getValue().isInstance(top(a)) && top(a).isResumed());
            assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Back pops the single entry and returns to home with an empty stack.
        a.onBackPressed();
        waitFor("back at home", () -> top(a) instanceof HomeFragment && a.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void homeShowsServerAvailabilityTogglesItAndOpensRequests() throws Exception {
        signedIn("provider@example.com");
        // Another device set the provider unavailable after the stored sign-in.
        server(backend, "setspavailability", "status=0");
        DrawerActivity a = drawer();
        TextView status = a.findViewById(R.id.txt_avaiable_status);
        waitFor("availability from the server", () -> status.getText().toString().equals(a.getString(R.string.not_available)));
        a.findViewById(R.id.btn_set_avaibility).performClick();
        waitFor("available", () -> status.getText().toString().equals(a.getString(R.string.available)));
        // After the toggle the server, not only the label, reports the provider as available.
        assertEquals("1", server(backend, "getprofileforsp", "").getAsJsonObject("data").get("is_available").getAsString());
        a.findViewById(R.id.btn_my_service_req).performClick();
        waitFor("service requests", () -> top(a) instanceof MyServiceRequestsHomeFragment);
    }

    @Test
    public void openedPushIsMarkedReadAndOpensItsScreen() throws Exception {
        signedIn("provider@example.com");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ReadNotificationActivity.class)
                .putExtra("notification_type", "new_service_request").putExtra("notification_id", "11")
                .putExtra("request_id", "101");
        Activity read = Robolectric.buildActivity(ReadNotificationActivity.class, push).setup().get();
        // Opening the push goes through ReadNotificationActivity, which must hand off to
        // DrawerActivity.
        DrawerActivity a = next(read, DrawerActivity.class);
        waitFor("the requests screen", () -> top(a) instanceof MyServiceRequestsHomeFragment);
        // The unread count drops from 3 to 2 both in the stored user and on the server. So
        // notification 11 was marked read once, and both copies agree.
        assertEquals(2, KneebuProviderApplication.Companion.getLoggedInUser(KneebuProviderApplication.Companion.getPref()).getUnread_notification_cnt());
        assertEquals(2, server(backend, "getprofileforsp", "").getAsJsonObject("data").get("unread_notification_cnt").getAsInt());
    }

    @Test
    public void pushScreenIsNotOpenedAgainWhenTheDeviceRotates() throws Exception {
        signedIn("provider@example.com");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .putExtra("notification_type", "service_completion_accepted").putExtra("request_id", "106");
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class, push).setup();
        waitFor("the completed detail", () -> top(drawer.get()) instanceof CompletedRequestDetailFragment);
        // recreate destroys and rebuilds the activity with the same intent, as a rotation does. A
        // single back-stack entry afterwards means the push's screen was not added a second time.
        drawer.recreate();
        DrawerActivity a = drawer.get();
        waitFor("the completed detail again", () -> top(a) instanceof CompletedRequestDetailFragment);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void openedSupportReplyPushOpensItsTicket() throws Exception {
        signedIn("provider@example.com");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ReadNotificationActivity.class)
                .putExtra("notification_type", "support_reply").putExtra("notification_id", "8").putExtra("contact_id", "1");
        Activity read = Robolectric.buildActivity(ReadNotificationActivity.class, push).setup().get();
        DrawerActivity a = next(read, DrawerActivity.class);
        // getView is checked first because requireView throws until the fragment's view exists.
        waitFor("the ticket's two messages", () -> top(a) instanceof ThreadMessagesFragment && top(a).getView() != null
                && ((RecyclerView) top(a).requireView().findViewById(R.id.rv_thread_msg)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void openedPushWhileLoggedOffGoesToSignIn() throws Exception {
        signedIn("provider@example.com");
        // is_login stays true while IS_LOGOFF is set, so only the log-off flag can send this push
        // to sign-in.
        KneebuProviderApplication.Companion.getPref().edit().putBoolean(AppConstants.IS_LOGOFF, true).apply();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ReadNotificationActivity.class)
                .putExtra("notification_type", "service_touch").putExtra("notification_id", "12")
                .putExtra("request_id", "102");
        Activity read = Robolectric.buildActivity(ReadNotificationActivity.class, push).setup().get();
        Intent started = waitForStart(read);
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        // The push's request_id is carried into the sign-in intent.
        assertEquals("102", started.getStringExtra("request_id"));
    }

    /** What the server answers the signed-in provider for an endpoint (form-encoded parameters). */
    static JsonObject server(Backend backend, String path, String form) throws Exception {
        // The token comes from the stored user, so signedIn must run before any call here.
        String token = KneebuProviderApplication.Companion.getLoggedInUser(KneebuProviderApplication.Companion.getPref()).getAccess_token();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + backend.port() + "/" + path)).header("accesstoken", token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(reply.body()).getAsJsonObject();
    }

    static Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        // Unlike next, this does not build the started activity, so the test can check an intent
        // whose target should not be launched.
        waitFor("a screen started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
