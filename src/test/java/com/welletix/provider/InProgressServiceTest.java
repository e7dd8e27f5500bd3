/*
 * Follows request 103 from the accepted detail through a running service to the completed invoice,
 * acting for the customer by writing the request's Firebase node. Each provider tap is checked on
 * screen, through waitForStatus on the Firebase status, or through task on the server's
 * task_status before the next step. A second test puts the server and the node into a running
 * state first, then checks that opening the request writes nothing under REQUESTS/0.
 */
package com.welletix.provider;

import static com.welletix.provider.Screens.api;
import static com.welletix.provider.Screens.dialogWith;
import static com.welletix.provider.Screens.firebase;
import static com.welletix.provider.Screens.node;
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
import com.google.gson.JsonObject;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.CompletedRequestDetailFragment;
import com.welletix.provider.fragments.InProgressServiceFragment;
import com.welletix.provider.fragments.UpcomingRequestDetailFragment;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** J18: a running service's timer, pause and resume, the final invoice and the customer's acceptance. */
public class InProgressServiceTest extends AppTest {
    /**
     * Strips the kr prefix, so "kr52.0" parses as 52.0; any other text left in the string makes
     * parseDouble throw.
     */
    private static double amount(String shown) {
        return Double.parseDouble(shown.replace("kr", ""));
    }

    @Test
    public void timerPauseEndAndCustomerAcceptanceOpenTheCompletedDetail() throws Exception {
        signedIn("provider@example.com");
        Screens.inSweden();
        // Clears the request's node, so the flow starts with no stored service state.
        node("REQUESTS/103").setValue(null);
        DrawerActivity a = Screens.drawer();
        Screens.row(Screens.requestTab(a, 1, R.id.rv_upcoming_requests), R.id.txt_name, "Sofia")
                .findViewById(R.id.ll_upcoming_data).performClick();
        waitFor("the accepted detail", () -> top(a) instanceof UpcomingRequestDetailFragment);
        // Runs the main-looper tasks that fall due within the next second before Start is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        top(a).requireView().findViewById(R.id.tv_start_service).performClick();
        waitForStatus("103", -1);
        // The customer confirms; the service began an hour ago by the database's clock.
        Map<String, Object> confirmed = new HashMap<>(Map.of("current_timestamp", System.currentTimeMillis(),
                "start_time", System.currentTimeMillis() - 3_600_000L, "resume_time", 0, "stop_time", 0, "total_time", 0, "status", 0));
        // Status 0 with a start_time 3,600,000 ms back should make the timer read 01 hours and 00
        // minutes.
        node("REQUESTS/103").setValue(confirmed);
        waitFor("the service in progress", () -> top(a) instanceof InProgressServiceFragment);
        View screen = top(a).requireView();
        // Elapsed time comes from start_time, so the hour field reads 01 without waiting an hour.
        waitFor("the timer", () -> text(screen, R.id.tv_elapsed_hours).equals("01"));
        assertEquals("00", text(screen, R.id.tv_elapsed_minutes));

        View pause = screen.findViewById(R.id.tv_pause);
        pause.performClick();
        // The pause button's label flips to the resume string once the pause has been stored.
        waitFor("the pause", () -> text(screen, R.id.tv_pause).equals(a.getString(R.string.resume)));
        // The server records the pause as task_status "pause".
        assertEquals("pause", task(103));
        pause.performClick();
        // The resume appears in Firebase as status 2 before the label goes back to pause.
        waitForStatus("103", 2);
        waitFor("the resume", () -> text(screen, R.id.tv_pause).equals(a.getString(R.string.pause_small)));
        assertEquals("in_progress", task(103));

        // End: one hour at 25 dollars, in kronor; 52 kronor of parts.
        screen.findViewById(R.id.tv_end).performClick();
        // The invoice dialog is found through its labour field.
        Dialog invoice = dialogWith(R.id.et_labour_cost);
        double labour = amount(((EditText) invoice.findViewById(R.id.et_labour_cost)).getText().toString());
        // Labour is prefilled from the elapsed hour: one hour at 25 dollars comes to about 260
        // kronor, allowing 0.5 either way.
        assertEquals(260.0, labour, 0.5);
        ((EditText) invoice.findViewById(R.id.et_other_cost)).setText("52");
        // The total is labour plus the 52 of parts, e.g. 260.0 + 52 = 312.0; it is shown with an
        // SEK suffix, stripped before parsing.
        assertEquals(labour + 52, Double.parseDouble(text(invoice.getWindow().getDecorView(), R.id.tv_total).replace("SEK", "")), 0.005);
        ((EditText) invoice.findViewById(R.id.et_description)).setText("Cleaned the whole flat.");
        invoice.findViewById(R.id.tv_confirm).performClick();
        // Confirming moves the node to status 3 and the server to end_not_accepted, and the
        // waiting button is disabled.
        waitForStatus("103", 3);
        assertEquals("end_not_accepted", task(103));
        assertFalse(screen.findViewById(R.id.btn_wait_user_to_end).isEnabled());

        // The customer accepts the final invoice.
        node("REQUESTS/103/status").setValue(4);
        // Writing status 4 alone is enough to put the completed detail on top.
        waitFor("the completed detail", () -> top(a) instanceof CompletedRequestDetailFragment);
        View detail = top(a).requireView();
        waitFor("the invoice", () -> text(detail, R.id.txt_payment_description).equals("Cleaned the whole flat."));
        assertEquals(260.0, amount(text(detail, R.id.txt_labour_cost)), 0.5);
        // Parts show as entered, while labour is again compared within 0.5.
        assertEquals("kr52.0", text(detail, R.id.txt_other_cost));
    }

    @Test
    public void openedRunningServiceWritesTheServerTimeUnderItsOwnNode() throws Exception {
        signedIn("provider@example.com");
        long now = System.currentTimeMillis();
        // The server goes through started_not_accepted and then in_progress, so the request opens
        // straight into the running screen.
        api("updatetaskstatusforsp", "request_id=103&status=started_not_accepted&starttime=" + (now - 3_600_000L));
        api("updatetaskstatusforsp", "request_id=103&status=in_progress");
        // The node carries the same start an hour back, so the timer again reads 01 hours.
        node("REQUESTS/103").setValue(new HashMap<>(Map.of("current_timestamp", now, "start_time", now - 3_600_000L,
                "resume_time", 0, "stop_time", 0, "total_time", 0, "status", 0)));
        DrawerActivity a = Screens.drawer();
        Screens.row(Screens.requestTab(a, 1, R.id.rv_upcoming_requests), R.id.txt_name, "Sofia")
                .findViewById(R.id.ll_upcoming_data).performClick();
        waitFor("the service in progress", () -> top(a) instanceof InProgressServiceFragment);
        View screen = top(a).requireView();
        waitFor("the timer", () -> text(screen, R.id.tv_elapsed_hours).equals("01"));
        // The server time was written under this request, not under a request 0.
        assertNull(firebase("REQUESTS/0"));
    }

    private static String task(int request) throws Exception {
        // Reads only the first page (last_id 0) of accepted non-recurring requests; a request not
        // on it gives null.
        for (var row : api("getservicerequest", "status=accepted&last_id=0&recurring_type=non_recurring")
                .getAsJsonObject("data").getAsJsonArray("list")) {
            JsonObject q = row.getAsJsonObject();
            if (q.get("request_id").getAsInt() == request) return q.get("task_status").getAsString();
        }
        return null;
    }
}
