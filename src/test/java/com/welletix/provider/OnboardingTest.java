/*
 * Walks a new provider through choosing services, a PayPal e-mail and a bank account, each screen
 * built directly and chained by delivering activity results by hand, then checks what the server
 * stored through api calls. Further tests cover photos and documents: an upload that fails and is
 * retried, a subcategory unticked after a refresh, a gallery whose rows have no file path, and a
 * camera photo that arrives after the screen was recreated. PathlessGallery is registered as the
 * media provider for one of these tests only.
 */
package com.welletix.provider;

import static com.welletix.provider.Ui.api;
import static com.welletix.provider.Ui.choose;
import static com.welletix.provider.Ui.dialog;
import static com.welletix.provider.Ui.ok;
import static com.welletix.provider.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welletix.provider.activities.AccountDetailActivity;
import com.welletix.provider.activities.CountryCodeActivity;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.PayPalDetailActivity;
import com.welletix.provider.activities.SelectCategoryActivity;
import com.welletix.provider.activities.SelectSubCategoryActivity;
import com.welletix.provider.activities.SetPriceandCatActivity;
import com.welletix.provider.models.GetCategoryData;
import com.welletix.provider.models.UserCurrencyData;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J07-J09: a new provider's services, PayPal e-mail and bank account. */
public class OnboardingTest extends AppTest {
    @Test
    public void servicesFromCategoryAndSubcategoryAreSavedThenPayPalIsAsked() throws Exception {
        signedIn("new.provider@example.com");
        // Sets euro as the local currency, so the price screen shows each rate converted to EUR.
        KneebuProviderApplication.Companion.setCurrencyData(new UserCurrencyData("Italy", "", "EUR", "€", "IT"),
                KneebuProviderApplication.Companion.getPref());
        Activity cats = Robolectric.buildActivity(SelectCategoryActivity.class).setup().get();
        RecyclerView grid = cats.findViewById(R.id.rv_categories);
        row(grid, "Cleaning").findViewById(R.id.frame_cat).performClick();
        Activity subs = next(cats, SelectSubCategoryActivity.class);
        row(subs.findViewById(R.id.rv_sub_categories), "Office cleaning").findViewById(R.id.frame_cat).performClick();
        subs.findViewById(R.id.btn_done).performClick();
        // The subcategory result is delivered to the category screen by hand, because Robolectric
        // does not pass it between activities.
        shadowOf(cats).receiveResult(subs.getIntent(), shadowOf(subs).getResultCode(), shadowOf(subs).getResultIntent());
        row(grid, "Gardening").findViewById(R.id.frame_cat).performClick();
        cats.findViewById(R.id.btn_select_cat).performClick();

        Activity prices = next(cats, SetPriceandCatActivity.class);
        RecyclerView list = prices.findViewById(R.id.rv_cat_price);
        // The converted amounts need the stored local currency value, fetched after the price
        // screen opens; the wait ends once it is non-empty.
        waitFor("the exchange rate", () -> !KneebuProviderApplication.Companion.getLocalCurrencyValue(
                KneebuProviderApplication.Companion.getPref()).isEmpty());
        ((TextView) row(list, "Gardening").findViewById(R.id.et_rate)).setText(".");
        // Gardening first got a lone dot, which this loop replaces with 30.
        for (String name : new String[]{"Office cleaning", "Gardening"}) {
            ((TextView) row(list, name).findViewById(R.id.et_rate)).setText("30");
            ((TextView) row(list, name).findViewById(R.id.et_msg)).setText("Careful work");
        }
        // The 30 typed is shown converted as (EUR 27.6) once the exchange value is stored.
        assertEquals("(EUR 27.6)", ((TextView) row(list, "Gardening").findViewById(R.id.txtLocalCurrency)).getText().toString());
        prices.findViewById(R.id.btn_next).performClick();
        ok(dialog("Your services have been saved."));
        // Saving goes on to the PayPal screen.
        next(prices, PayPalDetailActivity.class);

        JsonObject me = api("getprofileforsp", "");
        assertEquals(2, me.getAsJsonArray("spcategories").size());
        // Office cleaning, id 12, is saved first, and Gardening second with rate 30.
        assertEquals(12, me.getAsJsonArray("spcategories").get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(30.0, me.getAsJsonArray("spcategories").get(1).getAsJsonObject().get("rate").getAsDouble(), 0);
    }

    @Test
    public void payPalEmailIsSavedThenHome() throws Exception {
        signedIn("new.provider@example.com");
        Activity paypal = Robolectric.buildActivity(PayPalDetailActivity.class).setup().get();
        ((TextView) paypal.findViewById(R.id.etEmailAddress)).setText("not-an-email");
        paypal.findViewById(R.id.btn_save_account_detail).performClick();
        // A value that is not an e-mail address is rejected with the invalid-email message, and
        // the server's paypal_email stays empty.
        ok(dialog(paypal.getString(R.string.val_invalid_email)));
        assertEquals("", api("spusers/get_paypal_information", "").get("paypal_email").getAsString());

        ((TextView) paypal.findViewById(R.id.etEmailAddress)).setText(" pat@example.com ");
        paypal.findViewById(R.id.btn_save_account_detail).performClick();
        // The padded address is stored trimmed, as the server check after it shows.
        ok(dialog("Your PayPal e-mail address has been saved."));
        next(paypal, DrawerActivity.class);
        assertEquals("pat@example.com", api("spusers/get_paypal_information", "").get("paypal_email").getAsString());
    }

    @Test
    public void bankAccountIsSavedWithATokenThenHome() throws Exception {
        signedIn("new.provider@example.com");
        // Both image-read permissions are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity bank = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        bank.findViewById(R.id.et_country_name).performClick();
        // The country is searched for by name on CountryCodeActivity and returned to the bank
        // screen as a result.
        Activity countries = next(bank, CountryCodeActivity.class);
        ((TextView) countries.findViewById(R.id.et_search_text)).setText("United States");
        row(countries.findViewById(R.id.rv_country_code_list), "United States").findViewById(R.id.rel_country_code).performClick();
        shadowOf(bank).receiveResult(countries.getIntent(), shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        String[][] typed = {{"et_bank_name", "First Test Bank"}, {"et_bank_acc_no", "000123456789"},
                {"et_rounting_no", "110000000"}, {"et_first_name", "Nora"}, {"et_last_name", "New"}, {"et_ssn_no", "1234"},
                {"tv_current_location", "5 Elm St"}, {"et_city", "Austin"}, {"et_state", "Texas"}, {"et_zip_code", "73301"}};
        // Each pair names a view by its resource name, resolved with getIdentifier, and gives the
        // text typed into it.
        for (String[] field : typed) {
            ((TextView) bank.findViewById(bank.getResources().getIdentifier(field[0], "id", bank.getPackageName()))).setText(field[1]);
        }
        bank.findViewById(R.id.et_dob).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 11 is December and the server later holds 1990,
        // 12 and 25.
        dob.updateDate(1990, 11, 25);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The upload link is a ClickableSpan inside the text; calling its onClick does what a tap
        // on the link does.
        TextView upload = bank.findViewById(R.id.txt_upload_doc);
        ((Spannable) upload.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(upload);
        choose(1);
        // A three-byte file in the app's files dir is returned as a file URI to the picker's
        // request.
        File document = new File(bank.getFilesDir(), "passport.jpg");
        Files.write(document.toPath(), new byte[]{1, 2, 3});
        // The picker's intent comes back with RESULT_OK; the loop after it drains every further
        // started intent, so the queue is empty before Save.
        shadowOf(bank).receiveResult(shadowOf(bank).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document)));
        while (shadowOf(bank).getNextStartedActivity() != null) ;

        bank.findViewById(R.id.btn_save_account_detail).performClick();
        // After saving, the bank screen goes on to the drawer.
        next(bank, DrawerActivity.class);
        JsonObject saved = api("getbankdetail", "");
        assertEquals("Nora", saved.get("first_name").getAsString());
        assertEquals("1990-12-25", saved.get("year").getAsString() + "-" + saved.get("month").getAsString() + "-" + saved.get("day").getAsString());
        // The profile's bank flag reads 1 once the account is saved.
        assertEquals("1", api("getprofileforsp", "").get("stripe_bank_flag").getAsString());
    }

    @Test
    public void skippingTheBankAccountGoesHome() throws Exception {
        signedIn("new.provider@example.com");
        Activity bank = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        // Skip leaves the bank form without saving and still opens the drawer.
        bank.findViewById(R.id.txt_skip).performClick();
        next(bank, DrawerActivity.class);
    }

    @Test
    public void aFailedPhotoUploadOrSaveCanBeTriedAgain() throws Exception {
        signedIn("new.provider@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Built as the category screen would pass it: Gardening, id 3, marked paid.
        GetCategoryData gardening = new GetCategoryData("Gardening", 3, -1.0, "");
        gardening.setCategoryType("paid");
        Activity prices = Robolectric.buildActivity(SetPriceandCatActivity.class, new Intent()
                .putExtra("selectedCategoriesList", new ArrayList<>(List.of(gardening)))
                .putIntegerArrayListExtra("selectedCategories", new ArrayList<>(List.of(3)))).setup().get();
        View row = row(prices.findViewById(R.id.rv_cat_price), "Gardening");
        ((TextView) row.findViewById(R.id.et_rate)).setText("30");
        ((TextView) row.findViewById(R.id.et_msg)).setText("Careful work");
        RecyclerView photos = row.findViewById(R.id.rv_category_photo);
        Ui.photoUploadFailsThenTheNetwork(prices, photos, "example-bucket");

        prices.findViewById(R.id.btn_next).performClick();
        ok(dialog("Your services have been saved."));
        // Only one category was saved, so its images must be exactly the uploaded photo.
        JsonArray images = api("getprofileforsp", "").getAsJsonArray("spcategories").get(0).getAsJsonObject().getAsJsonArray("images");
        assertEquals(1, images.size());
        assertTrue(images.get(0).getAsJsonObject().get("image_url").getAsString().contains("/example-bucket/"));
    }

    @Test
    public void aSubcategoryUntickedAfterARefreshIsNoLongerSelected() throws Exception {
        signedIn("new.provider@example.com");
        GetCategoryData office = new GetCategoryData("Office cleaning", 12, 0.0, "");
        // Office cleaning, id 12, arrives preselected in sel_sub_cat_with_list.
        Activity subs = Robolectric.buildActivity(SelectSubCategoryActivity.class, new Intent()
                .putExtra("cat_id", "1").putExtra("sel_sub_cat_with_list", new ArrayList<>(List.of(office)))).setup().get();
        RecyclerView grid = subs.findViewById(R.id.rv_sub_categories);
        // Waits for the ticked row before the refresh reloads the grid.
        row(grid, "Office cleaning");
        Screens.pullToRefresh(subs.findViewById(R.id.swipe_sub_cat));
        waitFor("the reloaded list", () -> grid.getAdapter().getItemCount() > 0);
        // This tap unticks Office cleaning in the reloaded grid.
        row(grid, "Office cleaning").findViewById(R.id.frame_cat).performClick();
        subs.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(subs).getResultIntent();
        // The returned list must be empty and the empty flag false; a missing flag reads as true
        // and fails.
        assertEquals(List.of(), result.getSerializableExtra("sel_sub_cat_with_list"));
        assertFalse(result.getBooleanExtra("sub_cat_list_empty", true));
    }

    /** A gallery whose rows carry no file path, as on recent Android versions. */
    public static class PathlessGallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose DATA column is null, whatever the URI, projection
            // or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert returns null, and delete and update report no rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aDocumentFromAGalleryWithoutFilePathsIsShown() throws Exception {
        signedIn("new.provider@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registered under the MediaStore authority, so media content URIs resolve to
        // PathlessGallery for this test.
        Robolectric.setupContentProvider(PathlessGallery.class, MediaStore.AUTHORITY);
        Activity bank = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        TextView upload = bank.findViewById(R.id.txt_upload_doc);
        ((Spannable) upload.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(upload);
        choose(1);
        shadowOf(bank).receiveResult(shadowOf(bank).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The document preview must appear even without a path.
        assertEquals(View.VISIBLE, bank.findViewById(R.id.rel_photos).getVisibility());
    }

    @Test
    public void aDocumentPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        signedIn("new.provider@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<AccountDetailActivity> screen = Robolectric.buildActivity(AccountDetailActivity.class).setup();
        TextView upload = screen.get().findViewById(R.id.txt_upload_doc);
        ((Spannable) upload.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(upload);
        choose(0);
        // The camera intent's EXTRA_OUTPUT holds the URI the photo is to be written to.
        Uri output = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The system recreates the screen while the camera is open; the camera then writes the photo.
        AccountDetailActivity bank = screen.recreate().get();
        // The photo is written into the recreated activity's external pictures dir, under the name
        // the output URI ends with.
        Files.write(new File(bank.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        // onActivityResult is protected on Activity, so it is reached through reflection; a null
        // data intent is passed, so the screen must show the photo from what it kept across the
        // recreation.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(bank, 1001, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, bank.findViewById(R.id.rel_photos).getVisibility());
    }
}
