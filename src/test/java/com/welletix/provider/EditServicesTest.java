/*
 * Drives the provider's service editing: the category grid reached from the profile, the
 * subcategory screen and the rate screen, and then checks what the server holds through
 * getprofileforsp. Results of launched activities are handed back with receiveResult, so each test
 * follows the order a device would: open, pick, finish, deliver the result, go on. Other tests
 * build EditRateAndDescActivity or EditSubCategoryActivity straight from extras, to check a
 * retried photo upload, a subcategory cleared after a refresh, and which categories go on to the
 * rate screen once one is unticked.
 */
package com.welletix.provider;

import static com.welletix.provider.Ui.api;
import static com.welletix.provider.Ui.dialog;
import static com.welletix.provider.Ui.ok;
import static com.welletix.provider.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.EditRateAndDescActivity;
import com.welletix.provider.activities.EditSubCategoryActivity;
import com.welletix.provider.models.GetCategoryData;
import java.util.ArrayList;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J27: the provider adds a subcategory and changes a rate from the profile; the profile's list follows. */
public class EditServicesTest extends AppTest {
    /** The signed-in provider's category grid, opened from the profile's edit-services link. */
    private static DrawerActivity categoryGrid() {
        // Opens the profile from the drawer menu, then waits on view ids rather than fragment
        // types: first the edit-services link, then the grid it opens.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", () -> drawer.findViewById(R.id.txt_edit_service_offer) != null);
        drawer.findViewById(R.id.txt_edit_service_offer).performClick();
        waitFor("the category grid", () -> drawer.findViewById(R.id.rv_edit_categories) != null);
        return drawer;
    }

    @Test
    public void addedSubcategoryAndNewRateAreSavedAndListed() throws Exception {
        signedIn("provider@example.com");
        DrawerActivity drawer = categoryGrid();
        // Tapping frame_cat on the Cleaning tile opens the subcategory screen for that category.
        row(drawer.findViewById(R.id.rv_edit_categories), "Cleaning").findViewById(R.id.frame_cat).performClick();

        Activity subs = next(drawer, EditSubCategoryActivity.class);
        row(subs.findViewById(R.id.rv_sub_categories), "Window cleaning").findViewById(R.id.frame_cat).performClick();
        subs.findViewById(R.id.btn_done).performClick();
        // Robolectric does not pass an activity result from one activity to another, so the
        // subcategory screen's result is delivered to the drawer by hand before the grid goes on.
        shadowOf(drawer).receiveResult(subs.getIntent(), shadowOf(subs).getResultCode(), shadowOf(subs).getResultIntent());
        drawer.findViewById(R.id.btn_select_cat).performClick();

        Activity rates = next(drawer, EditRateAndDescActivity.class);
        RecyclerView list = rates.findViewById(R.id.rv_cat_price);
        ((TextView) row(list, "Window cleaning").findViewById(R.id.et_rate)).setText("35");
        ((TextView) row(list, "Window cleaning").findViewById(R.id.et_msg)).setText("Inside and out");
        ((TextView) row(list, "Gardening").findViewById(R.id.et_rate)).setText(".");
        ((TextView) row(list, "Gardening").findViewById(R.id.et_rate)).setText("22");
        // Both rows were edited before Next; Gardening first got a lone dot and then 22, so only
        // its final text counts.
        rates.findViewById(R.id.btn_next).performClick();
        ok(dialog("Your services have been updated."));
        // The rate screen's result goes back to the drawer, and the lookup in rv_service that
        // follows requires Window cleaning to be listed there.
        shadowOf(drawer).receiveResult(rates.getIntent(), shadowOf(rates).getResultCode(), shadowOf(rates).getResultIntent());
        row(drawer.findViewById(R.id.rv_service), "Window cleaning");

        Map<Integer, Double> saved = new HashMap<>();
        // Maps each saved category id to its rate; a repeated id would keep only its last rate.
        for (JsonElement c : api("getprofileforsp", "").getAsJsonArray("spcategories")) {
            saved.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject().get("rate").getAsDouble());
        }
        // The untouched categories keep 25 and 40, Gardening (3) is now 22 and the added Window
        // cleaning (13) is 35; any extra or missing id fails the equality.
        assertEquals(Map.of(11, 25.0, 21, 40.0, 3, 22.0, 13, 35.0), saved);
    }

    /** The rate screen for the seeded provider's home cleaning, which has one photo on the server. */
    private static EditRateAndDescActivity homeCleaningRates() {
        // Built as the grid would pass it: category 11 selected and marked updated, with nothing
        // removed.
        GetCategoryData cleaning = new GetCategoryData("Home cleaning", 11, 25.0, "Weekly and deep cleaning of flats and houses.");
        cleaning.setCategoryType("paid");
        Bundle extras = new Bundle();
        extras.putSerializable("selectedCategoriesList", new ArrayList<>(List.of(cleaning)));
        extras.putIntegerArrayList("selectedCategories", new ArrayList<>(List.of(11)));
        extras.putIntegerArrayList("removedCategories", new ArrayList<>());
        extras.putIntegerArrayList("updatedCategories", new ArrayList<>(List.of(11)));
        return Robolectric.buildActivity(EditRateAndDescActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    @Test
    public void aFailedPhotoUploadOrUpdateCanBeTriedAgain() throws Exception {
        signedIn("provider@example.com");
        // Image read access is granted up front, so the photo flow is not held at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        EditRateAndDescActivity rates = homeCleaningRates();
        // The photo list sits inside the Home cleaning row of the rate list.
        RecyclerView photos = row(rates.findViewById(R.id.rv_cat_price), "Home cleaning").findViewById(R.id.rv_category_photo);
        Ui.photoUploadFailsThenTheNetwork(rates, photos, "example-media-bucket");
        RecyclerView shown = row(rates.findViewById(R.id.rv_cat_price), "Home cleaning").findViewById(R.id.rv_category_photo);
        // The row is looked up again after the helper, and its photo list must now show three
        // items.
        assertEquals(3, shown.getAdapter().getItemCount());

        // Saving must still succeed after the earlier failed upload.
        rates.findViewById(R.id.btn_next).performClick();
        ok(dialog("Your services have been updated."));
        for (JsonElement c : api("getprofileforsp", "").getAsJsonArray("spcategories")) {
            // Only category 11 is checked and every other entry is skipped, so the assertions do
            // not run if 11 is absent.
            if (c.getAsJsonObject().get("id").getAsInt() != 11) continue;
            JsonArray images = c.getAsJsonObject().getAsJsonArray("images");
            assertEquals(2, images.size());
            // The photo already on the server stays first; the second is the uploaded one, stored
            // under the bucket name passed to the helper.
            assertTrue(images.get(1).getAsJsonObject().get("image_url").getAsString().contains("/example-media-bucket/"));
        }
    }

    @Test
    public void aSubcategoryUntickedAfterARefreshIsNoLongerSelected() throws Exception {
        signedIn("provider@example.com");
        // The subcategory screen for category 1 opens with 11 already in sub_cat_list, so Home
        // cleaning starts ticked.
        Activity subs = Robolectric.buildActivity(EditSubCategoryActivity.class, new Intent()
                .putExtra("cat_id", "1").putExtra("sel_sub_cat_with_list", new ArrayList<GetCategoryData>())
                .putExtra("selectedCategoriesList", new ArrayList<>(List.of(11, 21, 3)))
                .putExtra("sub_cat_list", new ArrayList<>(List.of(11)))).setup().get();
        RecyclerView grid = subs.findViewById(R.id.rv_sub_categories);
        // Waits for the ticked row before the refresh, so the reload replaces a list that is
        // already shown.
        row(grid, "Home cleaning");
        Screens.pullToRefresh(subs.findViewById(R.id.swipe_sub_cat));
        // The grid must be populated again before the tap.
        waitFor("the reloaded list", () -> grid.getAdapter().getItemCount() > 0);
        // This tap unticks Home cleaning in the reloaded list.
        row(grid, "Home cleaning").findViewById(R.id.frame_cat).performClick();
        subs.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(subs).getResultIntent();
        // The result must carry an empty list while the empty flag stays false; with a default of
        // true, a missing flag fails too.
        assertEquals(List.of(), result.getSerializableExtra("sub_cat_list"));
        assertFalse(result.getBooleanExtra("sub_cat_list_empty", true));
    }

    @Test
    public void unselectedCategoryIsTheOneLeftOut() throws Exception {
        signedIn("provider@example.com");
        // Adds Window cleaning (13) on the server directly, with the JSON array URL-encoded as the
        // cat_details form value.
        api("addcategory", "cat_details=" + URLEncoder.encode("[{\"category_id\":13,\"rate\":30,\"desc\":\"Panes\"}]",
                StandardCharsets.UTF_8));
        // The sign-in is repeated after the server change and before the drawer is built.
        signedIn("provider@example.com");
        DrawerActivity drawer = categoryGrid();
        row(drawer.findViewById(R.id.rv_edit_categories), "Gardening").findViewById(R.id.frame_cat).performClick();
        drawer.findViewById(R.id.btn_select_cat).performClick();

        Activity rates = next(drawer, EditRateAndDescActivity.class);
        // The seeded categories are 11, 21 and 3; adding 13 and unticking Gardening (3) leaves 11,
        // 21, 13, in that order.
        assertEquals(List.of(11, 21, 13), rates.getIntent().getIntegerArrayListExtra("selectedCategories"));
    }
}
