/*
 * Checks the earnings screen opened from the drawer: the total and the per-category sums in
 * kronor, and the transaction tab as narrowed by the filter screen and as refreshed without a
 * network. Each test signs in, opens the drawer and calls earnings, which runs inSweden before the
 * screen is opened. The 2000dp-tall screen set on the class lets every row be laid out at once,
 * which the waits on getChildCount depend on, since that count covers only laid-out rows.
 */
package com.welletix.provider;

import static com.welletix.provider.Screens.dialogWith;
import static com.welletix.provider.Screens.row;
import static com.welletix.provider.Screens.text;
import static com.welletix.provider.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.FilterActivity;
import com.welletix.provider.fragments.MyEarningsHomeFragment;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** J23 total earnings, J24 transaction history and its filter. */
@Config(qualifiers = "h2000dp")
public class EarningsTest extends AppTest {
    /**
     * inSweden runs before the menu item, so the screen is created after it; the method returns
     * once the top fragment is the earnings home.
     */
    private static Fragment earnings(DrawerActivity a) {
        Screens.inSweden();
        Screens.menu(a, R.id.nav_my_earnings);
        waitFor("my earnings", () -> top(a) instanceof MyEarningsHomeFragment);
        return top(a);
    }

    @Test
    public void totalAndSumPerCategoryInLocalCurrency() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = Screens.drawer();
        Fragment home = earnings(a);
        // Polls until the total reads exactly kr1838.2, because it is filled in after the screen
        // first appears.
        waitFor("the total", () -> text(home.requireView(), R.id.txt_total_earnings).equals("kr1838.2"));
        RecyclerView sums = home.requireView().findViewById(R.id.rv_total_earnings);
        // Rows are found by category name rather than by position, so the order of the sums does
        // not matter.
        assertEquals("kr717.6", text(row(sums, R.id.txt_cat_name, "Home cleaning"), R.id.txt_cat_total_amount));
        assertEquals("kr629.2", text(row(sums, R.id.txt_cat_name, "Gardening"), R.id.txt_cat_total_amount));
    }

    @Test
    public void filterNarrowsTheTransactionHistory() throws Exception {
        signedIn("provider@example.com");
        // The language the first start stores; the category list shows English names only for it.
        KneebuProviderApplication.Companion.getPref().edit().putString("locale_lang", "en").apply();
        DrawerActivity a = Screens.drawer();
        Fragment home = earnings(a);
        ((TabLayout) home.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        // The history list belongs to tab index 1, selected just above.
        RecyclerView list = home.requireView().findViewById(R.id.rv_transcation_list);
        // All five payments must be laid out as children, which the tall screen makes possible.
        waitFor("five payments", () -> list.getChildCount() == 5);

        shadowOf(a).clickMenuItem(R.id.menu_filter);
        FilterActivity filter = next(a, FilterActivity.class);
        filter.findViewById(R.id.txt_filter_category).performClick();
        Dialog categories = dialogWith(R.id.rv_filter_cat_list);
        // Picking Cleaning in the category dialog must write that name back into the filter's
        // category field.
        row(categories.findViewById(R.id.rv_filter_cat_list), R.id.txt_cat_name, "Cleaning").performClick();
        assertEquals("Cleaning", text(filter.getWindow().getDecorView(), R.id.txt_filter_category));
        ((EditText) filter.findViewById(R.id.et_min_price)).setText("30");
        // Category Cleaning with a minimum price of 30 leaves one of the five payments, shown as
        // kr676.0.
        filter.findViewById(R.id.btn_apply).performClick();

        // Both one row and the expected payee are required, so the wait ends only on the filtered
        // result and not on a partly reloaded list.
        waitFor("one payment", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.txt_name).startsWith("Carla"));
        assertEquals("kr676.0", text(list.getChildAt(0), R.id.txt_trans_amount));
    }

    @Test
    public void historyRefreshWithoutNetworkStopsTheSpinner() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = Screens.drawer();
        Fragment home = earnings(a);
        ((TabLayout) home.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = home.requireView().findViewById(R.id.rv_transcation_list);
        waitFor("the payments", () -> list.getChildCount() > 0);
        SwipeRefreshLayout swipe = home.requireView().findViewById(R.id.swipe_trans_list);
        // The offline refresh must switch the spinner off once the failed reload returns.
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }
}
