/*
 * Checks the notification screen opened from the drawer menu: the unread badge, paging as the list
 * is scrolled, and where a tapped entry leads. Each test starts from drawer() and menu(), and
 * list() waits for exact row counts, so 10 and then 12 rows mark the first page and the rows
 * loaded after scrolling to its end.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.navigation.NavigationView;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.MyServiceRequestsHomeFragment;
import com.welletix.provider.fragments.NotificationFragment;
import com.welletix.provider.fragments.ThreadMessagesFragment;
import org.junit.Test;

/** J32: notifications page in and clear the unread count; opening one goes to its target. */
public class NotificationsTest extends DrawerScreenTest {
    @Test
    public void notificationsPageClearTheCountAndOpenTheirTarget() throws Exception {
        DrawerActivity a = drawer();
        // The badge is the action view of the notifications menu item.
        TextView badge = (TextView) ((NavigationView) a.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_notifications).getActionView();
        assertEquals("3", badge.getText().toString());
        NotificationFragment screen = menu(a, R.id.nav_notifications, NotificationFragment.class);
        RecyclerView rv = list(screen, R.id.rv_notification, 10);
        // Opening the screen empties the badge text.
        assertEquals("", badge.getText().toString());
        // Binding row 9, the last of the first ten, makes the screen load the next page, after
        // which the count reaches 12.
        row(rv, 9);
        list(screen, R.id.rv_notification, 12);

        View supportReply = row(rv, 4);
        assertEquals("Support replied to your ticket.", text(supportReply, R.id.txt_noti_msg));
        // The tap goes to rel_notification, the clickable part of the row, not to the row view
        // itself.
        supportReply.findViewById(R.id.rel_notification).performClick();
        ThreadMessagesFragment thread = top(a, ThreadMessagesFragment.class);
        list(thread, R.id.rv_thread_msg, 2);
        // The server's list from last_id 9 must begin with an entry now marked read.
        assertEquals("read", api("getnotificationlistforsp", "last_id=9").getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject().get("read").getAsString());
    }

    @Test
    public void readRequestNotificationOpensTheTabOfTheRequestsStatus() throws Exception {
        DrawerActivity a = drawer();
        RecyclerView rv = list(menu(a, R.id.nav_notifications, NotificationFragment.class), R.id.rv_notification, 10);
        View accepted = row(rv, 3);
        assertEquals("Sofia Svensson sent you a service request.", text(accepted, R.id.txt_noti_msg));
        accepted.findViewById(R.id.rel_notification).performClick();
        View tabs = top(a, MyServiceRequestsHomeFragment.class).requireView();
        // The request tabs open at index 1, the tab for this request's status.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.view_pager_service_request)).getCurrentItem());
    }

    @Test
    public void refreshWithoutNetworkStopsTheSpinner() throws Exception {
        DrawerActivity a = drawer();
        NotificationFragment screen = menu(a, R.id.nav_notifications, NotificationFragment.class);
        list(screen, R.id.rv_notification, 10);
        SwipeRefreshLayout swipe = screen.requireView().findViewById(R.id.swipe_notification);
        // The offline refresh must not leave the spinner running.
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }
}
