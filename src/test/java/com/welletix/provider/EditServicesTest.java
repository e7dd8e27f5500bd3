package com.welletix.provider;

import static com.welletix.provider.Ui.api;
import static com.welletix.provider.Ui.dialog;
import static com.welletix.provider.Ui.ok;
import static com.welletix.provider.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.EditRateAndDescActivity;
import com.welletix.provider.activities.EditSubCategoryActivity;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J27: the provider adds a subcategory and changes a rate from the profile; the profile's list follows. */
public class EditServicesTest extends AppTest {
    @Test
    public void addedSubcategoryAndNewRateAreSavedAndListed() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", () -> drawer.findViewById(R.id.txt_edit_service_offer) != null);
        drawer.findViewById(R.id.txt_edit_service_offer).performClick();
        waitFor("the category grid", () -> drawer.findViewById(R.id.rv_edit_categories) != null);
        row(drawer.findViewById(R.id.rv_edit_categories), "Cleaning").findViewById(R.id.frame_cat).performClick();

        Activity subs = next(drawer, EditSubCategoryActivity.class);
        row(subs.findViewById(R.id.rv_sub_categories), "Window cleaning").findViewById(R.id.frame_cat).performClick();
        subs.findViewById(R.id.btn_done).performClick();
        shadowOf(drawer).receiveResult(subs.getIntent(), shadowOf(subs).getResultCode(), shadowOf(subs).getResultIntent());
        drawer.findViewById(R.id.btn_select_cat).performClick();

        Activity rates = next(drawer, EditRateAndDescActivity.class);
        RecyclerView list = rates.findViewById(R.id.rv_cat_price);
        ((TextView) row(list, "Window cleaning").findViewById(R.id.et_rate)).setText("35");
        ((TextView) row(list, "Window cleaning").findViewById(R.id.et_msg)).setText("Inside and out");
        ((TextView) row(list, "Gardening").findViewById(R.id.et_rate)).setText("22");
        rates.findViewById(R.id.btn_next).performClick();
        ok(dialog("Your services have been updated."));
        shadowOf(drawer).receiveResult(rates.getIntent(), shadowOf(rates).getResultCode(), shadowOf(rates).getResultIntent());
        row(drawer.findViewById(R.id.rv_service), "Window cleaning");

        Map<Integer, Double> saved = new HashMap<>();
        for (JsonElement c : api("getprofileforsp", "").getAsJsonArray("spcategories")) {
            saved.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject().get("rate").getAsDouble());
        }
        assertEquals(Map.of(11, 25.0, 21, 40.0, 3, 22.0, 13, 35.0), saved);
    }

    @Test
    public void unselectedCategoryIsTheOneLeftOut() throws Exception {
        signedIn("provider@example.com");
        api("addcategory", "cat_details=" + URLEncoder.encode("[{\"category_id\":13,\"rate\":30,\"desc\":\"Panes\"}]",
                StandardCharsets.UTF_8));
        signedIn("provider@example.com");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", () -> drawer.findViewById(R.id.txt_edit_service_offer) != null);
        drawer.findViewById(R.id.txt_edit_service_offer).performClick();
        waitFor("the category grid", () -> drawer.findViewById(R.id.rv_edit_categories) != null);
        row(drawer.findViewById(R.id.rv_edit_categories), "Gardening").findViewById(R.id.frame_cat).performClick();
        drawer.findViewById(R.id.btn_select_cat).performClick();

        Activity rates = next(drawer, EditRateAndDescActivity.class);
        assertEquals(List.of(11, 21, 13), rates.getIntent().getIntegerArrayListExtra("selectedCategories"));
    }
}
