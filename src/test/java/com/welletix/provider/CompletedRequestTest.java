/*
 * Tests a completed request through the Screens helpers. The first test sets Sweden as the locale,
 * checks the amounts shown with the kr prefix, rates the customer and refunds 50 percent, then
 * reads the stored results back through api. The second opens a push for request 101 and checks
 * that the rating row opens no rating dialog while the details are unloaded. The third checks that
 * pull-to-refresh while offline stops the spinner. The h2000dp qualifier gives every test here a
 * tall screen.
 */
package com.welletix.provider;

import static com.welletix.provider.Screens.api;
import static com.welletix.provider.Screens.dialogWith;
import static com.welletix.provider.Screens.row;
import static com.welletix.provider.Screens.text;
import static com.welletix.provider.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonObject;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.CompletedRequestDetailFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J20: a completed request's amounts in local currency, rating the customer and a refund. */
@Config(qualifiers = "h2000dp")
public class CompletedRequestTest extends AppTest {
    @Test
    public void detailShowsLocalAmountsRatesTheCustomerAndRefunds() throws Exception {
        signedIn("provider@example.com");
        Screens.inSweden();
        DrawerActivity a = Screens.drawer();
        // requestTab with index 3 yields the completed list's RecyclerView. row then picks the row
        // whose name text matches.
        RecyclerView list = Screens.requestTab(a, 3, R.id.rv_completed_service_requests);
        View carla = row(list, R.id.txt_name, "Carla");
        assertEquals("kr676.0", text(carla, R.id.txt_cat_amout));
        carla.findViewById(R.id.ll_completed_req).performClick();
        waitFor("the completed detail", () -> top(a) instanceof CompletedRequestDetailFragment);
        View detail = top(a).requireView();
        // The detail fills its amounts after it opens, so the labour cost is awaited before the
        // other amounts are read.
        waitFor("the amounts", () -> text(detail, R.id.txt_labour_cost).equals("kr520.0"));
        assertEquals("kr104.0", text(detail, R.id.txt_other_cost));
        assertEquals("kr676.0", text(detail, R.id.txt_total_amount_paid));
        assertEquals("kr613.6", text(detail, R.id.txt_my_earning));

        detail.findViewById(R.id.ll_rating_reviews).performClick();
        Dialog rate = dialogWith(R.id.btn_submit_rating);
        ((RatingBar) rate.findViewById(R.id.rating)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_msg)).setText("Kind and on time.");
        rate.findViewById(R.id.btn_submit_rating).performClick();
        Dialog thanks = dialogWith(android.R.id.message);
        assertEquals("Thank you for rating the customer.", text(thanks.getWindow().getDecorView(), android.R.id.message));
        thanks.findViewById(android.R.id.button1).performClick();
        // Once rated, the row is no longer clickable, so the same customer can't be rated again
        // from this screen.
        assertFalse(detail.findViewById(R.id.ll_rating_reviews).isClickable());
        // Request 106 is the one behind the chosen row. The rating and review typed above must be
        // stored there.
        JsonObject stored = api("getcompletedservicedetail", "request_id=106").getAsJsonObject("data");
        assertEquals(4, stored.get("rating").getAsInt());
        assertEquals("Kind and on time.", stored.get("review").getAsString());

        detail.findViewById(R.id.tv_refund_payment).performClick();
        Dialog refund = dialogWith(R.id.btn_refund_now);
        ((EditText) refund.findViewById(R.id.et_refund_percentage)).setText("50");
        refund.findViewById(R.id.btn_refund_now).performClick();
        // The refund needs a second, alert-style confirmation before it is sent.
        Dialog confirm = dialogWith(android.R.id.button1);
        confirm.findViewById(android.R.id.button1).performClick();
        waitFor("the refund", () -> detail.findViewById(R.id.txt_refund_successfully).getVisibility() == View.VISIBLE);
        assertEquals("$32.5 (50.0%) " + a.getString(R.string.amount_refunded_successfully), text(detail, R.id.txt_refund_successfully));
        // The server marks the refund paid, in addition to the success line shown on screen.
        assertEquals("paid", api("getcompletedservicedetail", "request_id=106").getAsJsonObject("data").get("refund_status").getAsString());
    }

    @Test
    public void ratingRowDoesNothingBeforeTheDetailsHaveLoaded() throws Exception {
        signedIn("provider@example.com");
        // A push for a request with no finished service: its details never load.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .putExtra("notification_type", "service_completion_accepted").putExtra("request_id", "101");
        // The push intent goes straight to DrawerActivity, which opens the completed detail from
        // its extras.
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class, push).setup().get();
        waitFor("the completed detail", () -> top(a) instanceof CompletedRequestDetailFragment);
        top(a).requireView().findViewById(R.id.ll_rating_reviews).performClick();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes if no dialog was shown at all, or if the latest dialog is not the rating one,
        // since an older dialog may still be the latest.
        assertTrue(latest == null || latest.findViewById(R.id.btn_submit_rating) == null);
    }

    @Test
    public void pullToRefreshOfflineStopsTheSpinner() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity a = Screens.drawer();
        row(Screens.requestTab(a, 3, R.id.rv_completed_service_requests), R.id.txt_name, "Carla");
        // The refresh layout is looked up in the activity because the tab's fragment is not held
        // here.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_completed_req);
        Ui.pullToRefreshOffline(swipe);
        assertFalse(swipe.isRefreshing());
    }
}
