/*
 * Drives support tickets, which are reached from the settings screen, through the drawer screen
 * helpers. tickets opens the settings menu entry and then the ticket list, and each test waits for
 * the expected number of rows before acting. The reply test checks the message on screen and then
 * through a direct backend call as the stored user. Other tests cover the offline pull-to-refresh,
 * a new ticket that is submitted and listed, and a ticket refused for a missing subject.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.ContactUsFragment;
import com.welletix.provider.fragments.SettingFragment;
import com.welletix.provider.fragments.ThreadListFragment;
import com.welletix.provider.fragments.ThreadMessagesFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J35: support tickets from the settings: the list, a ticket's messages and a reply, a new ticket. */
public class SupportTicketsTest extends DrawerScreenTest {
    /**
     * The ticket list opens on top of the settings fragment in the drawer, and that is the
     * fragment returned.
     */
    private ThreadListFragment tickets(DrawerActivity a) {
        menu(a, R.id.nav_settings, SettingFragment.class).requireView().findViewById(R.id.txt_support_tickets).performClick();
        return top(a, ThreadListFragment.class);
    }

    @Test
    public void ticketShowsItsMessagesAndTakesAReply() throws Exception {
        DrawerActivity a = drawer();
        // The signed-in provider has two tickets; "Payout timing" is the second row.
        RecyclerView list = list(tickets(a), R.id.rv_thread_list, 2);
        View payout = row(list, 1);
        assertEquals("Payout timing", text(payout, R.id.txt_thread_name));
        payout.performClick();
        ThreadMessagesFragment ticket = top(a, ThreadMessagesFragment.class);
        // Opening a ticket puts its subject in the toolbar of the messages screen.
        assertEquals("Payout timing", text(ticket.requireView(), R.id.toolbar_title));
        RecyclerView messages = list(ticket, R.id.rv_thread_msg, 2);
        assertEquals("When are payouts sent to PayPal?", text(row(messages, 0), R.id.tv_text_sender));

        EditText field = ticket.requireView().findViewById(R.id.et_message);
        field.setText("Thanks, that helps.");
        ticket.requireView().findViewById(R.id.iv_send).performClick();
        // Waiting for a third message shows the reply was added to the list; the input is then
        // expected to be empty again.
        list(ticket, R.id.rv_thread_msg, 3);
        assertEquals("", field.getText().toString());
        // The backend's own listing of thread 1 from the start (last_id=0) has the reply as its
        // third message, index 2, so it was stored and not only drawn.
        assertEquals("Thanks, that helps.", api("inquiry/listing_all_threads", "id=1&last_id=0").getAsJsonObject("data")
                .getAsJsonArray("list").get(2).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void ticketsRefreshWithoutNetworkStopsTheSpinner() throws Exception {
        DrawerActivity a = drawer();
        ThreadListFragment screen = tickets(a);
        list(screen, R.id.rv_thread_list, 2);
        SwipeRefreshLayout swipe = screen.requireView().findViewById(R.id.swipe_thread_list);
        // Refreshing without network must still end the pull, or the spinner would keep turning.
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void newTicketIsSentAndListed() throws Exception {
        DrawerActivity a = drawer();
        ThreadListFragment list = tickets(a);
        list(list, R.id.rv_thread_list, 2);
        list.requireView().findViewById(R.id.iv_create_thread).performClick();
        View form = top(a, ContactUsFragment.class).requireView();
        ((EditText) form.findViewById(R.id.et_subject)).setText("Invoice question");
        ((EditText) form.findViewById(R.id.et_msg)).setText("Can I add a tip line?");
        form.findViewById(R.id.btn_submit).performClick();
        // The server's answer arrives in an AlertDialog; its positive button closes the form and
        // returns to the list.
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView rv = list(top(a, ThreadListFragment.class), R.id.rv_thread_list, 3);
        // The new ticket appears first, at row 0, ahead of the two existing ones, with its subject
        // and message as typed.
        assertEquals("Invoice question", text(row(rv, 0), R.id.txt_thread_name));
        assertEquals("Can I add a tip line?", text(row(rv, 0), R.id.txt_thread_description));
    }

    @Test
    public void ticketWithoutSubjectIsNotSent() throws Exception {
        DrawerActivity a = drawer();
        ThreadListFragment list = tickets(a);
        list.requireView().findViewById(R.id.iv_create_thread).performClick();
        View form = top(a, ContactUsFragment.class).requireView();
        ((EditText) form.findViewById(R.id.et_msg)).setText("Can I add a tip line?");
        form.findViewById(R.id.btn_submit).performClick();
        // The missing subject is caught before any request, so the dialog is read at once with no
        // wait.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter a subject.", text(error.getWindow().getDecorView(), android.R.id.message));
    }
}
