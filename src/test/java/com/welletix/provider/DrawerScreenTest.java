/*
 * Base for tests that drive the signed-in drawer. drawer() signs in, builds DrawerActivity through
 * a controller it keeps, and waits for the first screen; closeDrawer tears that controller down
 * after each test. menu and top switch to a screen and wait for the fragment in frameContainer,
 * while list and row wait for RecyclerView contents. firebase and api read back what the app
 * stored in the database and on the backend. api takes its access token from stored user
 * preferences, so it needs a signed-in session first.
 */
package com.welletix.provider;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welletix.provider.activities.DrawerActivity;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The signed-in provider's drawer, its screens and rows, the Firebase stand-in and the backend's API. */
public abstract class DrawerScreenTest extends AppTest {
    /**
     * Kept so closeDrawer can tear down the same activity that drawer() started; it stays null in
     * a test that never calls drawer().
     */
    private ActivityController<DrawerActivity> controller;

    /** The seeded provider signed in, at home. */
    protected DrawerActivity drawer() throws Exception {
        signedIn("provider@example.com");
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        DrawerActivity a = controller.get();
        // Returns only once frameContainer holds a fragment, so callers start from a loaded home
        // screen rather than a half-built activity.
        waitFor("home", () -> a.getSupportFragmentManager().findFragmentById(R.id.frameContainer) != null);
        return a;
    }

    @After
    public void closeDrawer() {
        // The null check covers tests that never opened the drawer; pause, stop and destroy run in
        // the order Android would call them.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Fires the drawer menu item as if tapped, then defers to top, so the caller gets the new
     * screen only after its view exists.
     */
    protected static <T extends Fragment> T menu(DrawerActivity a, int item, Class<T> screen) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return top(a, screen);
    }

    /** Waits for the screen on top of frameContainer and its view. */
    protected static <T extends Fragment> T top(DrawerActivity a, Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            // Both checks matter: the fragment can be in place before onCreateView has run, and
            // requireView on it would then throw.
            return screen.isInstance(f) && f.getView() != null;
        });
        return screen.cast(a.getSupportFragmentManager().findFragmentById(R.id.frameContainer));
    }

    protected static String text(View root, int id) {
        // The id must name a TextView; any other view type fails with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static RecyclerView list(Fragment f, int id, int rows) {
        RecyclerView rv = f.requireView().findViewById(id);
        // Waits for an exact count, so a list still loading past rows keeps waiting; list(f, id,
        // 10) followed by list(f, id, 12) checks that a page of two more rows arrived.
        waitFor(rows + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    protected static View row(RecyclerView rv, int position) {
        // Scrolling first makes the RecyclerView bind a holder for an off-screen position, for
        // which findViewHolderForAdapterPosition would otherwise return null.
        rv.scrollToPosition(position);
        waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The value stored at a Firebase path, as the customer app would read it. */
    protected static Object firebase(String path) {
        // One-element arrays give the anonymous listener writable slots that the wait and the
        // return can read after the callback.
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A path with no data gives null here, so a missing node reads back as null rather
                // than failing.
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            // onCancelled leaves read false, so the wait never takes a cancelled read for a value.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(path, () -> read[0]);
        return value[0];
    }

    /** Calls the backend as the signed-in provider. */
    protected JsonObject api(String path, String form) throws Exception {
        String user = RuntimeEnvironment.getApplication().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
                .getString("user_info_json", "{}");
        // The default "{}" has no access_token, so without a stored session get returns null and
        // getAsString throws a NullPointerException.
        String token = JsonParser.parseString(user).getAsJsonObject().get("access_token").getAsString();
        // Every call is a form-encoded POST to the backend's port on localhost with the token in
        // an accesstoken header; an empty form sends an empty body.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + backend.port() + "/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("accesstoken", token)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // The reply must be a JSON object; an array or non-JSON body throws.
        return JsonParser.parseString(reply.body()).getAsJsonObject();
    }
}
