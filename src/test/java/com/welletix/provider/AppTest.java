/*
 * Base for the app's Robolectric tests. Before each test it starts a Backend, puts its URL in the
 * system property backend.url, and stops it afterwards. signedIn posts to /splogin and writes the
 * reply into the pref_user preferences. waitFor runs the main looper until a condition holds or 15
 * seconds pass. next turns the latest intent an activity started into a set-up activity.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import backend.Backend;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app in Robolectric against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        // The URL uses the port the backend reports, not the 0 passed to start.
        System.setProperty("backend.url", "http://localhost:" + backend.port() + "/");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Stores what sign-in stores for a seeded provider (password Passw0rd!), as after an earlier session. */
    protected void signedIn(String email) throws Exception {
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + backend.port() + "/splogin"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + email + "&password=Passw0rd!")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The reply's data object is kept as raw JSON text under user_info_json, next to is_login
        // true.
        String user = JsonParser.parseString(reply.body()).getAsJsonObject().get("data").toString();
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_user", Context.MODE_PRIVATE).edit()
                .putBoolean("is_login", true).putString("user_info_json", user).apply();
    }

    /** Runs the main looper, with the app's background threads going on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling each pass runs callbacks that background threads have posted to the main
            // thread before the condition is checked. The 20 ms sleep gives those threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked after the last idle and before the deadline test, so a
            // condition met right at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen that the activity starts and launches it as the host would. */
    public static Activity next(Activity from) {
        // A one-element array lets the lambda keep the intent it found, because a captured local
        // must be effectively final.
        Intent[] started = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            // The recorded intent is passed on so the new activity gets the same extras. Unlike
            // the launcher in AppStart, this activity is not made visible.
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity activity = next(from);
        // Fails the test when the started screen is of another class.
        assertEquals(expected, activity.getClass());
        return expected.cast(activity);
    }
}
