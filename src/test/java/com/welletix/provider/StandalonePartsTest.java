/*
 * Exercises screens and helpers that nothing in the app's navigation opens: the hourly
 * availability picker, the word tables read from an asset database and a Room database, and the
 * data-binding classes of a request row and the availability layout. Each is built directly, by
 * Robolectric or by a static factory, and checked for what it shows or returns. The binding test
 * reaches a request row through the drawer's service-requests page, since only a real row carries
 * a binding.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.navigation.NavigationView;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.PickDateActivity;
import com.welletix.provider.database_handler.AppDatabase;
import com.welletix.provider.database_handler.DBLanguageSync;
import com.welletix.provider.database_handler.DatabaseAccess;
import com.welletix.provider.database_handler.LanguageEntity;
import com.welletix.provider.databinding.ActivitySelectAvailablityBinding;
import com.welletix.provider.databinding.ItemUpcomingRequestsBinding;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J41 availability hours, J43 offline word tables, J44 data-binding rows: parts that nothing in the app opens. */
public class StandalonePartsTest extends AppTest {

    /**
     * Converts epoch millis, such as CalendarView's min and max dates, to a calendar date in the
     * device's time zone.
     */
    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    public void availabilityOffersTodayToTwoDaysAheadIn24HourSlots() {
        // visible() attaches the window, so the hour list is measured and laid out and creates its
        // child views.
        PickDateActivity a = Robolectric.buildActivity(PickDateActivity.class).setup().visible().get();
        RecyclerView hours = a.findViewById(R.id.rvDayHours);
        // One slot per hour; the first and last slots, checked next, show "00:00" and "23:00".
        waitFor("the hour slots", () -> hours.getChildCount() == 24);
        assertEquals("00:00", ((TextView) hours.getChildAt(0)).getText().toString());
        assertEquals("23:00", ((TextView) hours.getChildAt(23)).getText().toString());
        // The calendar sits as the first child of the container with that id, so it is taken from
        // the container.
        CalendarView calendar = (CalendarView) ((ViewGroup) a.findViewById(R.id.calendarViewHourly)).getChildAt(0);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(today, day(calendar.getMinDate()));
        // The selectable range is today up to two days ahead: min date today, max date today plus
        // two.
        assertEquals(today.plusDays(2), day(calendar.getMaxDate()));
    }

    @Test
    public void wordTablesReadTheAssetDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // DatabaseAccess must be opened before getWord and closed afterwards. getWord takes the
        // English word and a language code: "es" gives Spanish, "sv" Swedish.
        DatabaseAccess access = DatabaseAccess.getInstance(context);
        access.open();
        assertEquals("Cancelar", access.getWord("Cancel", "es"));
        assertEquals("Avbryt", access.getWord("Cancel", "sv"));
        access.close();

        AppDatabase db = AppDatabase.getAppDatabase(context);
        // fetchDataAt looks a row up by its English word; "Yes" carries "Ja" as its Swedish word.
        assertEquals("Ja", DBLanguageSync.fetchDataAt(db, "Yes").getSwedish());
        int words = DBLanguageSync.fetchData(db).size();
        // The entity takes the English, Spanish and Swedish words in that order, as the read back
        // through getSpanish shows.
        DBLanguageSync.insertData(db, new LanguageEntity("Settings", "Ajustes", "Inställningar"));
        // Counting before and after shows the insert adds exactly one row rather than replacing an
        // existing one.
        assertEquals(words + 1, DBLanguageSync.fetchData(db).size());
        assertEquals("Ajustes", DBLanguageSync.fetchDataAt(db, "Settings").getSpanish());
        // The Room instance is released at the end of the test, after its last use.
        AppDatabase.destroyInstance();
    }

    @Test
    public void rowsAndAvailabilityLayoutBindThroughTheirBindings() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_service_requests, 0);
        waitFor("the request tabs", () -> drawer.findViewById(R.id.view_pager_service_request) != null);
        ((ViewPager) drawer.findViewById(R.id.view_pager_service_request)).setCurrentItem(1);
        waitFor("an accepted request", () -> {
            RecyclerView list = drawer.findViewById(R.id.rv_upcoming_requests);
            return list != null && list.getChildCount() > 0;
        });
        View row = ((RecyclerView) drawer.findViewById(R.id.rv_upcoming_requests)).getChildAt(0);
        // getBinding returns the binding attached when the row was inflated, and assertSame proves
        // its fields are the row's own views, not copies.
        ItemUpcomingRequestsBinding binding = DataBindingUtil.getBinding(row);
        assertSame(row.findViewById(R.id.txt_name), binding.txtName);
        assertEquals("Sofia Svensson", binding.txtName.getText().toString());
        // An accepted request that has not begun shows the Not_Started status.
        assertEquals(drawer.getString(R.string.Not_Started), binding.tvRequestStatus.getText().toString());

        PickDateActivity a = Robolectric.buildActivity(PickDateActivity.class).setup().get();
        // The first child of android.R.id.content is the root view the activity inflated, so
        // binding it maps the layout's fields onto the existing views.
        ActivitySelectAvailablityBinding page = ActivitySelectAvailablityBinding.bind(
                ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(a.findViewById(R.id.toolbar), page.titleBar);
        assertSame(a.findViewById(R.id.calendarViewHourly), page.calendarViewHourly);
        assertSame(a.findViewById(R.id.rvDayHours), page.rvDayHours);
    }
}
