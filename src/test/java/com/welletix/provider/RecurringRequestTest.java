/*
 * Drives accepted recurring requests from the drawer's third request tab: starting and ending an
 * occurrence with an invoice and starting the next one, a start the customer confirms later,
 * rejecting a request, an offline refresh, and the work history with one session's details. Tests
 * change the live request state by writing Firebase nodes under REQUESTS and check what the server
 * reports through the request and history helpers. Request 104 belongs to Carla, whose detail is
 * opened through detailOfCarla; Bruno's row leads to the work history.
 */
package com.welletix.provider;

import static com.welletix.provider.Screens.api;
import static com.welletix.provider.Screens.dialogWith;
import static com.welletix.provider.Screens.firebase;
import static com.welletix.provider.Screens.node;
import static com.welletix.provider.Screens.row;
import static com.welletix.provider.Screens.text;
import static com.welletix.provider.Screens.top;
import static com.welletix.provider.Screens.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.InProgressServiceFragment;
import com.welletix.provider.fragments.RecurringRequestDetailFragment;
import com.welletix.provider.fragments.ViewDetailsFragment;
import com.welletix.provider.fragments.WorkHistoryFragment;
import com.welletix.provider.utils.KneebuUtils;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** J19 recurring list and detail, J21 work history. */
public class RecurringRequestTest extends AppTest {
    private static View detailOfCarla(DrawerActivity a) {
        // Tab index 2 is the recurring tab; the row is found by the customer name Carla and its
        // data area is tapped.
        row(Screens.requestTab(a, 2, R.id.rv_recurring_requests), R.id.txt_name, "Carla").findViewById(R.id.ll_recurring_data).performClick();
        waitFor("the recurring detail", () -> top(a) instanceof RecurringRequestDetailFragment);
        // The screen ignores taps within a second of the device's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return top(a).requireView();
    }

    /**
     * Looks up a request by id in the accepted recurring list from last_id=0 and returns null when
     * it is not there, which the reject test relies on.
     */
    private static JsonObject request(int id) {
        for (var row : api("getservicerequest", "status=accepted&last_id=0&recurring_type=recurring")
                .getAsJsonObject("data").getAsJsonArray("list")) {
            if (row.getAsJsonObject().get("request_id").getAsInt() == id) return row.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray history(int id) {
        return api("getrecurringrequesthistory", "request_id=" + id).getAsJsonObject("data").getAsJsonArray("list");
    }

    @Test
    public void startEndAndStartTheNextOccurrence() throws Exception {
        signedIn("provider@example.com");
        // Clears the request's Firebase node so the test starts with no live timer state.
        node("REQUESTS/104").setValue(null);
        DrawerActivity a = Screens.drawer();
        detailOfCarla(a).findViewById(R.id.tv_start_service).performClick();
        waitFor("the service in progress", () -> top(a) instanceof InProgressServiceFragment);
        // Starting moves the screen to the in-progress fragment and the server's task_status to
        // in_progress.
        assertEquals("in_progress", request(104).get("task_status").getAsString());
        View screen = top(a).requireView();

        screen.findViewById(R.id.tv_end).performClick();
        // The invoice is found as the dialog holding the labour cost field.
        Dialog invoice = dialogWith(R.id.et_labour_cost);
        ((EditText) invoice.findViewById(R.id.et_labour_cost)).setText("30");
        ((EditText) invoice.findViewById(R.id.et_description)).setText("Mowed the front lawn.");
        invoice.findViewById(R.id.tv_confirm).performClick();
        // After the invoice is confirmed the Firebase status reaches 5 and the server reports
        // end_not_accepted.
        waitForStatus("104", 5);
        assertEquals("end_not_accepted", request(104).get("task_status").getAsString());
        // The first time slot of the first history day gives the history_id used to fetch that
        // occurrence's invoice.
        JsonObject ended = history(104).get(0).getAsJsonObject().getAsJsonArray("timeSlot").get(0).getAsJsonObject();
        JsonObject invoiced = api("getcompletedrecurringdetail", "request_id=104&history_id=" + ended.get("history_id")).getAsJsonObject("data");
        // The 30 typed is returned by the server as 30.0.
        assertEquals("30.0", invoiced.get("labour_amount").getAsString());
        assertEquals("Mowed the front lawn.", invoiced.get("description").getAsString());

        // The customer accepts this occurrence's invoice; the next one can start.
        node("REQUESTS/104/status").setValue(6);
        View next = screen.findViewById(R.id.btn_start_service);
        // Start of the next occurrence only appears once the Firebase status changes.
        waitFor("the start of the next occurrence", () -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        waitForStatus("104", 0);
        waitFor("the next occurrence on the server", () -> request(104).get("task_status").getAsString().equals("in_progress"));
        // The ended occurrence is the only history entry while the next one runs.
        assertEquals(1, history(104).size());
    }

    @Test
    public void reopenedWaitingStartKeepsItsStartDateWhenTheCustomerConfirms() throws Exception {
        signedIn("provider@example.com");
        // The server gets a start that waits for the customer, stamped now, while Firebase holds
        // only status -1.
        api("updatetaskstatusforsp", "request_id=104&status=started_not_accepted&starttime=" + System.currentTimeMillis());
        node("REQUESTS/104").setValue(java.util.Map.of("status", -1));
        DrawerActivity a = Screens.drawer();
        detailOfCarla(a);
        // The customer confirms.
        node("REQUESTS/104").setValue(new HashMap<>(Map.of("current_timestamp", System.currentTimeMillis(),
                "start_time", System.currentTimeMillis(), "resume_time", 0, "stop_time", 0, "total_time", 0, "status", 0)));
        waitFor("the service in progress", () -> top(a) instanceof InProgressServiceFragment);
        // The start date shown is the one formatted from the fixed timestamp by the app's own
        // utility, not the confirmation time.
        assertEquals(KneebuUtils.Companion.getDateFromTimestamp(1799049600L), text(top(a).requireView(), R.id.txt_recurring_start_date));
    }

    @Test
    public void pullToRefreshOfflineStopsTheSpinner() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = Screens.drawer();
        // Waiting for Carla's row makes sure the list has loaded before the refresh.
        row(Screens.requestTab(a, 2, R.id.rv_recurring_requests), R.id.txt_name, "Carla");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_recurring_req);
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rejectClosesTheDetailAndDropsTheRequest() throws Exception {
        signedIn("provider@example.com");
        // The request's Firebase status is set to -2 before the detail opens.
        node("REQUESTS/104/status").setValue(-2);
        DrawerActivity a = Screens.drawer();
        detailOfCarla(a).findViewById(R.id.tv_reject_request).performClick();
        // Reject pops the detail, and the request disappears from both the server list and
        // Firebase.
        waitFor("the list again", () -> !(top(a) instanceof RecurringRequestDetailFragment));
        assertNull(request(104));
        assertNull(firebase("REQUESTS/104"));
    }

    @Test
    public void workHistoryListsTheSessionsAndOpensOne() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = Screens.drawer();
        row(Screens.requestTab(a, 2, R.id.rv_recurring_requests), R.id.txt_name, "Bruno").findViewById(R.id.txt_work_history).performClick();
        waitFor("the work history", () -> top(a) instanceof WorkHistoryFragment);
        RecyclerView days = top(a).requireView().findViewById(R.id.rv_work_history);
        // Bruno's history has two days, the first with one session.
        waitFor("the sessions", () -> days.getChildCount() == 2);
        RecyclerView slots = days.getChildAt(0).findViewById(R.id.rv_time_slots);
        waitFor("the first day's session", () -> slots.getChildCount() == 1);
        slots.getChildAt(0).findViewById(R.id.txt_view_details).performClick();
        waitFor("the session's details", () -> top(a) instanceof ViewDetailsFragment);
        View detail = top(a).requireView();
        // Waits for the description before reading the amounts, so all are read from the loaded
        // details: $40.0 labour and $45.0 paid in total.
        waitFor("the amounts", () -> text(detail, R.id.txt_payment_description).equals("Mowed the lawn."));
        assertEquals("$40.0", text(detail, R.id.txt_labour_cost));
        assertEquals("$45.0", text(detail, R.id.txt_total_amount_paid));
    }
}
