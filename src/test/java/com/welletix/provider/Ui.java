package com.welletix.provider;

import static com.welletix.provider.AppTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welletix.provider.utils.KneebuUtils;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the payout and service tests do on screen, and what they ask the backend as the signed-in user. */
final class Ui {
    private Ui() {
    }

    /** The row of a list that shows the text, once the list has it. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        // next moves the scroll position forward on each poll, so rows outside the bound window
        // come into view in turn. The modulo wraps back to the top.
        int[] next = {0};
        waitFor("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The assignment keeps the row. A child view is never null, so this always returns
                // true.
                if (shows(list.getChildAt(i), text)) return (found[0] = list.getChildAt(i)) != null;
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        });
        return found[0];
    }

    private static boolean shows(View view, String text) {
        // Compares the text as a String, so only exact plain-text matches count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The dialog now showing the message. */
    static Dialog dialog(String message) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog saying " + message, () -> {
            // Every dialog shown so far is searched, not just the latest, since another dialog may
            // have opened on top of the one with the message.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView text = d.findViewById(android.R.id.message);
                if (d.isShowing() && text != null && message.equals(text.getText().toString())) return (found[0] = d) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Picks an item of the list dialog now showing, as camera (0), gallery (1), cancel (2). */
    static void choose(int item) {
        waitFor("a list dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Adds a photo to the rate screen's row, then taps Next twice: once while the photo store can't be written to,
     * so the upload fails, and once with the photo uploaded but the backend unreachable.
     */
    static void photoUploadFailsThenTheNetwork(Activity screen, RecyclerView photos, String bucket) throws Exception {
        photos.getChildAt(0).findViewById(R.id.img_photos).performClick();
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(photo)));

        // A plain file put at the bucket's path makes the photo store unwritable, so the first
        // upload fails. delete() must succeed, or the second tap would fail the same way.
        File store = new File(screen.getFilesDir(), bucket);
        Files.write(store.toPath(), new byte[0]);
        screen.findViewById(R.id.btn_next).performClick();
        ok(dialog("Image upload error"));
        // A failed upload must also take down the progress dialog.
        assertFalse(KneebuUtils.Companion.isShowingProgressDialog());
        assertTrue(store.delete());

        String url = System.getProperty("backend.url");
        // Nothing normally listens on port 1 of localhost, so the second tap cannot reach the
        // backend. The saved address is put back after the error dialog.
        System.setProperty("backend.url", "http://localhost:1/");
        screen.findViewById(R.id.btn_next).performClick();
        ok(dialog(screen.getString(R.string.something_went_wrong)));
        System.setProperty("backend.url", url);
    }

    /** With the device offline, pulls the list down as a user does and lets the screen answer. */
    static void pullToRefreshOffline(SwipeRefreshLayout swipe) throws Exception {
        Screens.offline();
        Screens.pullToRefresh(swipe);
        // Runs the main looper until idle, so the screen's offline handling is done before the
        // caller checks the spinner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        // Idling lets the effects of the click run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form to the backend with the stored user's access token and returns the reply's data. */
    static JsonObject api(String path, String form) throws Exception {
        // With no stored user the default "{}" has no access_token; get() then returns null and
        // the next line throws.
        String user = RuntimeEnvironment.getApplication().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
                .getString("user_info_json", "{}");
        String token = JsonParser.parseString(user).getAsJsonObject().get("access_token").getAsString();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(System.getProperty("backend.url") + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("accesstoken", token)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Only the data member is returned; a reply without one gives null.
        return JsonParser.parseString(reply.body()).getAsJsonObject().getAsJsonObject("data");
    }
}
