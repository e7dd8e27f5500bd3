/*
 * Tests the chat list and one conversation against the Firebase Realtime Database. customerWrites
 * stores a customer's details and a recent-chat entry under RECENTCHAT/PROVIDER/1, as the customer
 * app would. shown reads the rows back in on-screen order with their unread badges. Before each
 * test, RECENTCHAT and MESSAGE are cleared so entries from an earlier test don't show up. drawer,
 * menu, list, row, text, top and firebase come from DrawerScreenTest.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.ChatFragment;
import com.welletix.provider.fragments.ChatHistoryFragment;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** J33 chat list from RECENTCHAT/PROVIDER/1, J34 a conversation with one customer. */
public class ChatTest extends DrawerScreenTest {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Before
    public void noChatsYet() {
        db.child("RECENTCHAT").removeValue();
        db.child("MESSAGE").removeValue();
    }

    /** What the customer app writes when customer 20x sends the provider a message. */
    private void customerWrites(int customer, String name, String message, long time, int unread) {
        db.child("USERSDETAILS/CUSTOMER/" + customer).setValue(Map.of("name", name, "imageUrl", "", "isOnline", 1));
        // The entry is keyed by customer under provider 1. Writing the same customer again
        // replaces it, which is how the first test moves a chat to the top.
        db.child("RECENTCHAT/PROVIDER/1/" + customer).setValue(Map.of("message", message, "type", 1,
                "senderId", customer, "receiverId", 1, "timestamp", time, "unreadCount", unread));
    }

    /** The rows' names from the top of the screen down, with their unread badges. */
    private static List<String> shown(RecyclerView rv) {
        List<View> rows = new ArrayList<>();
        // Adapter positions need not match screen order, so rows for every position are collected
        // and then sorted by their top edge.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) rows.add(row(rv, i));
        rows.sort(Comparator.comparingInt(View::getTop));
        List<String> names = new ArrayList<>();
        for (View r : rows) {
            View badge = r.findViewById(R.id.txt_unread_count);
            // A visible badge adds its count in brackets, so customer 202 with two unread becomes
            // its name followed by " (2)".
            names.add(text(r, R.id.txt_name) + (badge.getVisibility() == View.VISIBLE ? " (" + text(r, R.id.txt_unread_count) + ")" : ""));
        }
        return names;
    }

    @Test
    public void chatListShowsNewestFirstWithUnreadBadges() throws Exception {
        DrawerActivity a = drawer();
        customerWrites(201, "Carla Customer", "See you Monday", 1_700_000_000_000L, 0);
        customerWrites(202, "Bruno Buyer", "Is 9 am fine?", 1_700_000_100_000L, 2);
        customerWrites(203, "Sofia Svensson", "Thanks!", 1_700_000_050_000L, 0);
        ChatHistoryFragment screen = menu(a, R.id.nav_chats, ChatHistoryFragment.class);
        RecyclerView rv = list(screen, R.id.rv_chat_history, 3);
        // Expected order is newest timestamp first: 202 (…100_000), then 203 (…050_000), then 201
        // (…000_000). Only 202 shows a badge, because the others were written with zero unread.
        assertEquals(List.of("Bruno Buyer (2)", "Sofia Svensson", "Carla Customer"), shown(rv));

        // A newer message from 201 with one unread must move that row to the top while the screen
        // stays open.
        customerWrites(201, "Carla Customer", "Can you come earlier?", 1_700_000_200_000L, 1);
        waitFor("the new message", () -> shown(rv).get(0).equals("Carla Customer (1)"));
        assertEquals(List.of("Carla Customer (1)", "Bruno Buyer (2)", "Sofia Svensson"), shown(rv));
    }

    @Test
    public void chatShowsTheConversationAndSendsText() throws Exception {
        DrawerActivity a = drawer();
        customerWrites(202, "Bruno Buyer", "Is 9 am fine?", 1_700_000_100_000L, 1);
        // The conversation key joins provider 1 and customer 202. isProvider false marks the
        // message as the customer's, and the database fills in TIMESTAMP itself.
        db.child("MESSAGE/1_202").push().setValue(Map.of("message", "Is 9 am fine?", "type", 1,
                "timestamp", ServerValue.TIMESTAMP, "imageUrl", "", "isProvider", false));
        RecyclerView chats = list(menu(a, R.id.nav_chats, ChatHistoryFragment.class), R.id.rv_chat_history, 1);
        row(chats, 0).performClick();
        ChatFragment chat = top(a, ChatFragment.class);
        assertEquals("Bruno Buyer", text(chat.requireView(), R.id.toolbar_title));
        RecyclerView rv = list(chat, R.id.rv_chat, 1);
        assertEquals("Is 9 am fine?", text(row(rv, 0), R.id.tv_text_reciever));
        // Opening the conversation must zero the provider's unread count for this customer.
        waitFor("the unread count reset", () -> ((Number) firebase("RECENTCHAT/PROVIDER/1/202/unreadCount")).intValue() == 0);

        ((EditText) chat.requireView().findViewById(R.id.et_message)).setText("Yes, 9 am works.");
        chat.requireView().findViewById(R.id.iv_send).performClick();
        // Waits until the list holds the sent message as a second row.
        list(chat, R.id.rv_chat, 2);
        assertEquals("Yes, 9 am works.", text(row(rv, 1), R.id.tv_text_sender));
        Map<?, ?> mine = (Map<?, ?>) firebase("RECENTCHAT/PROVIDER/1/202");
        assertEquals("Yes, 9 am works.", mine.get("message"));
        // Sending updates both sides' recent-chat entries. The provider's own stays at zero
        // unread, the customer's becomes one, and the conversation then holds two messages.
        assertEquals(0L, mine.get("unreadCount"));
        Map<?, ?> theirs = (Map<?, ?>) firebase("RECENTCHAT/CUSTOMER/202/1");
        assertEquals("Yes, 9 am works.", theirs.get("message"));
        assertEquals(1L, theirs.get("unreadCount"));
        assertEquals(2, ((Map<?, ?>) firebase("MESSAGE/1_202")).size());
    }
}
