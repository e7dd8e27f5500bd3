/*
 * Robolectric tests that drive the provider's service request screens while checking two things:
 * the request's status on the test backend, and its node under REQUESTS in the Firebase database.
 * Each test signs in, seeds or clears the Firebase nodes it asserts on, and opens the drawer. It
 * then reaches the requests screen through the navigation menu, finds a tab's child fragment with
 * page and a list row by customer name with row, and taps. The tests poll with waitFor and never
 * sleep, because loading, fragment changes and Firebase reads all finish later than the tap.
 */
package com.welletix.provider;

import static com.welletix.provider.DrawerHomeTest.top;
import static com.welletix.provider.Screens.firebase;
import static com.welletix.provider.Screens.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.ReadNotificationActivity;
import com.welletix.provider.fragments.CustomerRequestDetailFragment;
import com.welletix.provider.fragments.InProgressServiceFragment;
import com.welletix.provider.fragments.MyServiceRequestsHomeFragment;
import com.welletix.provider.fragments.NotificationFragment;
import com.welletix.provider.fragments.PendingRequestsFragment;
import com.welletix.provider.fragments.UpcomingRequestDetailFragment;
import com.welletix.provider.fragments.UpcomingRequestsFragment;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J14 request tabs, J15 pending list, J16 pending detail, J17 accepted detail and start, J22 touch back. */
public class ServiceRequestsTest extends AppTest {
    /**
     * Reads a request's Firebase status as an int. An absent node gives Integer.MIN_VALUE, so an
     * assertEquals against an expected status fails with a clear value instead of a
     * NullPointerException.
     */
    static int status(String path) {
        Object v = firebase(path);
        return v == null ? Integer.MIN_VALUE : ((Number) v).intValue();
    }

    /**
     * Asks the backend's getrequeststatus and reads data.status, a string such as "accepted" or
     * "rejected".
     */
    String serverStatus(int requestId) throws Exception {
        return DrawerHomeTest.server(backend, "getrequeststatus", "request_id=" + requestId).getAsJsonObject("data").get("status").getAsString();
    }

    /** The row showing the customer's name, once the list has loaded. */
    static View row(View list, String name) {
        // The list is taken as a View so callers can pass the result of findViewById without a
        // cast.
        RecyclerView rv = (RecyclerView) list;
        View[] found = new View[1];
        // Only laid-out children are scanned, so the row must be on screen. The match is by
        // prefix, so "Carla" finds "Carla Customer".
        waitFor("a row for " + name, () -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.txt_name);
                // The found[0] == null check keeps the first matching row when several children
                // match.
                if (found[0] == null && t != null && t.getText().toString().startsWith(name)) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private MyServiceRequestsHomeFragment requests(DrawerActivity a) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_service_requests, 0);
        // The menu action only starts a fragment change, so the test polls until the requests
        // screen is the top fragment.
        waitFor("service requests", () -> top(a) instanceof MyServiceRequestsHomeFragment);
        return (MyServiceRequestsHomeFragment) top(a);
    }

    /**
     * Returns a child fragment of the requests screen's tabs, but only once its view exists; a
     * fragment without a view has no list to search yet.
     */
    private static <T extends Fragment> T page(MyServiceRequestsHomeFragment home, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            // If several children match, the last one in the manager's list wins.
            for (Fragment f : home.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void pendingRowsAcceptAndRejectWithTheirFirebaseNodes() throws Exception {
        signedIn("provider@example.com");
        // Node 101 is cleared, so the -2 read after accepting can only have been written by the
        // accept.
        node("REQUESTS/101").setValue(null);
        // Node 102 is preset to a value, so the final assertNull proves that rejecting removed the
        // node.
        node("REQUESTS/102").setValue(-2);
        DrawerActivity a = DrawerHomeTest.drawer();
        MyServiceRequestsHomeFragment home = requests(a);
        TabLayout tabs = home.requireView().findViewById(R.id.tabs);
        // Pending sits at index 0 and Completed at index 3 of the four tabs.
        assertEquals(4, tabs.getTabCount());
        assertEquals(a.getString(R.string.Pending), tabs.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.Completed), tabs.getTabAt(3).getText().toString());
        View list = page(home, PendingRequestsFragment.class).requireView().findViewById(R.id.rv_service_requests);

        row(list, "Carla").findViewById(R.id.iv_accept).performClick();
        // The pending list starts with two rows, Carla and Bruno. Accepting one leaves one row,
        // and rejecting the other leaves zero.
        waitFor("the accepted row to go", () -> ((RecyclerView) list).getAdapter().getItemCount() == 1);
        assertEquals("accepted", serverStatus(101));
        assertEquals(-2, status("REQUESTS/101/status"));

        row(list, "Bruno").findViewById(R.id.iv_reject).performClick();
        waitFor("the rejected row to go", () -> ((RecyclerView) list).getAdapter().getItemCount() == 0);
        assertEquals("rejected", serverStatus(102));
        assertNull(firebase("REQUESTS/102"));
    }

    @Test
    public void searchKeepsThePendingRequestsWhoseFirstNameHoldsTheText() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = DrawerHomeTest.drawer();
        MyServiceRequestsHomeFragment home = requests(a);
        RecyclerView list = page(home, PendingRequestsFragment.class).requireView().findViewById(R.id.rv_service_requests);
        row(list, "Carla");
        TextView search = home.requireView().findViewById(R.id.et_search_user);
        // The lowercase "bru" still matches "Bruno", so the search ignores case. Clearing the text
        // brings back both rows.
        search.setText("bru");
        waitFor("one row", () -> list.getAdapter().getItemCount() == 1);
        row(list, "Bruno");
        search.setText("");
        waitFor("both rows", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void requestTabsOutliveARotation() throws Exception {
        signedIn("provider@example.com");
        // The ActivityController is kept because recreate() replaces the activity. drawer.get()
        // then returns the new activity, whose restored top fragment must still be the requests
        // screen.
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        requests(drawer.get());
        drawer.recreate();
        waitFor("service requests again", () -> top(drawer.get()) instanceof MyServiceRequestsHomeFragment);
    }

    @Test
    public void pullToRefreshOfflineStopsTheSpinners() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = DrawerHomeTest.drawer();
        MyServiceRequestsHomeFragment home = requests(a);
        row(page(home, PendingRequestsFragment.class).requireView().findViewById(R.id.rv_service_requests), "Carla");
        ((TabLayout) home.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        row(page(home, UpcomingRequestsFragment.class).requireView().findViewById(R.id.rv_upcoming_requests), "Sofia");
        Screens.offline();
        SwipeRefreshLayout pending = page(home, PendingRequestsFragment.class).requireView().findViewById(R.id.swipe_pending_req);
        SwipeRefreshLayout accepted = page(home, UpcomingRequestsFragment.class).requireView().findViewById(R.id.swipe_upcoming_req);
        Screens.pullToRefresh(pending);
        Screens.pullToRefresh(accepted);
        // Running the main looper's queued work lets the failed refreshes finish. Both spinners
        // must then have stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pending.isRefreshing());
        assertFalse(accepted.isRefreshing());
    }

    @Test
    public void pendingDetailAcceptsAndOpensTheAcceptedDetail() throws Exception {
        signedIn("provider@example.com");
        // Node 101 is cleared so the -2 checked at the end comes from this accept.
        node("REQUESTS/101").setValue(null);
        DrawerActivity a = DrawerHomeTest.drawer();
        View list = page(requests(a), PendingRequestsFragment.class).requireView().findViewById(R.id.rv_service_requests);
        row(list, "Carla").findViewById(R.id.ll_pending_req).performClick();
        waitFor("the pending detail", () -> top(a) instanceof CustomerRequestDetailFragment);
        View detail = top(a).requireView();
        assertEquals("Carla Customer", ((TextView) detail.findViewById(R.id.txt_user_name)).getText().toString());
        detail.findViewById(R.id.tv_accept).performClick();
        waitFor("the accepted detail", () -> top(a) instanceof UpcomingRequestDetailFragment);
        assertEquals("accepted", serverStatus(101));
        assertEquals(-2, status("REQUESTS/101/status"));
    }

    @Test
    public void startAsksTheCustomerAndOpensInProgressOnConfirmation() throws Exception {
        signedIn("provider@example.com");
        // Node 103 is cleared so the status read after the start tap was written by that tap.
        node("REQUESTS/103").setValue(null);
        DrawerActivity a = DrawerHomeTest.drawer();
        MyServiceRequestsHomeFragment home = requests(a);
        ((TabLayout) home.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        View list = page(home, UpcomingRequestsFragment.class).requireView().findViewById(R.id.rv_upcoming_requests);
        row(list, "Sofia").findViewById(R.id.ll_upcoming_data).performClick();
        waitFor("the accepted detail", () -> top(a) instanceof UpcomingRequestDetailFragment);
        TextView start = top(a).requireView().findViewById(R.id.tv_start_service);
        // The screen ignores taps within a second of the device's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        start.performClick();
        waitFor("waiting for the customer", () -> start.getText().toString().equals(a.getString(R.string.waiting_for_confirmation)));
        // Seen in these tests, -2 marks an accepted request, -1 a start waiting for the customer,
        // and 0 the customer's confirmation. The backend meanwhile reports the first accepted
        // non-recurring task as started_not_accepted.
        assertEquals(-1, status("REQUESTS/103/status"));
        assertEquals("started_not_accepted", DrawerHomeTest.server(backend, "getservicerequest", "status=accepted&last_id=0&recurring_type=non_recurring")
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject().get("task_status").getAsString());
        // The customer confirms.
        node("REQUESTS/103/status").setValue(0);
        waitFor("the service in progress", () -> top(a) instanceof InProgressServiceFragment);
    }

    @Test
    public void serviceTouchPushOffersTouchBack() throws Exception {
        signedIn("provider@example.com");
        node("REQUESTS/102").setValue(null);
        // The intent carries the extras of a service_touch push for request 102.
        // ReadNotificationActivity must hand off to the drawer, which opens on the notifications
        // list.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ReadNotificationActivity.class)
                .putExtra("notification_type", "service_touch").putExtra("notification_id", "12")
                .putExtra("request_id", "102");
        Activity read = Robolectric.buildActivity(ReadNotificationActivity.class, push).setup().get();
        DrawerActivity a = next(read, DrawerActivity.class);
        waitFor("notifications", () -> top(a) instanceof NotificationFragment);
        // The newest notification is the customer's touch on request 102.
        row(top(a).requireView().findViewById(R.id.rv_notification), "Bruno").findViewById(R.id.rel_notification).performClick();
        // The latest dialog is matched by its touch-back button, so no other dialog can satisfy
        // the wait.
        waitFor("the touch-back dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_touch_back) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bruno Buyer", ((TextView) dialog.findViewById(R.id.txt_name)).getText().toString());
        dialog.findViewById(R.id.txt_touch_back).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals(-2, status("REQUESTS/102/status"));
        // Calls the backend's touchback for request 102 directly and pins the status value 102 in
        // its reply.
        assertEquals(102, DrawerHomeTest.server(backend, "touchback", "request_id=102").get("status").getAsInt());
    }
}
