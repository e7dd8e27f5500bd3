package com.welletix.provider;

import static com.welletix.provider.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.fragments.HomeFragment;
import com.welletix.provider.fragments.MyServiceRequestsHomeFragment;
import com.welletix.provider.models.UserCurrencyData;
import com.welletix.provider.utils.KneebuUtils;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the request and earnings tests do on screen, in the Firebase database and on the backend. */
final class Screens {
    private Screens() {
    }

    /**
     * The seeded provider's account and device in Sweden: amounts show in kronor, at the 10.4 to the dollar that
     * the backend's getCurrency gives and an earlier screen stored.
     */
    static void inSweden() {
        SharedPreferences pref = KneebuProviderApplication.Companion.getPref();
        JsonObject user = JsonParser.parseString(pref.getString("user_info_json", "{}")).getAsJsonObject();
        user.addProperty("currency_code", "SEK");
        user.addProperty("currency_symbol", "kr");
        pref.edit().putString("user_info_json", user.toString()).apply();
        KneebuProviderApplication.Companion.setCurrencyData(new UserCurrencyData("Sweden", "", "SEK", "kr", "SE"), pref);
        KneebuProviderApplication.Companion.setLocalCurrencyValue("10.4", pref);
    }

    static DrawerActivity drawer() throws Exception {
        // The app keeps its progress dialog in a static field; one an earlier test left showing belongs to a gone window.
        Field dialog = KneebuUtils.class.getDeclaredField("progressDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        waitFor("home", () -> top(a) instanceof HomeFragment);
        return a;
    }

    static Fragment top(DrawerActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    static void menu(DrawerActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The list of a tab of the service requests screen, opened from the drawer. */
    static RecyclerView requestTab(DrawerActivity a, int tab, int list) {
        menu(a, R.id.nav_service_requests);
        waitFor("service requests", () -> top(a) instanceof MyServiceRequestsHomeFragment);
        Fragment home = top(a);
        ((TabLayout) home.requireView().findViewById(R.id.tabs)).getTabAt(tab).select();
        View[] found = new View[1];
        waitFor("the tab's list", () -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && f.getView().findViewById(list) != null) found[0] = f.getView().findViewById(list);
            }
            return found[0] != null;
        });
        return (RecyclerView) found[0];
    }

    /** The row of a list whose view with the given id starts with the text, once the list shows it. */
    static View row(RecyclerView list, int id, String text) {
        View[] found = new View[1];
        waitFor("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.getText().toString().startsWith(text)) return (found[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Pulls the list down as a user does: the spinner shows and the list is asked to refresh. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Takes the device off the network. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The newest dialog other than the progress dialog that holds the view, once it shows. */
    static Dialog dialogWith(int id) {
        waitFor("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    static DatabaseReference node(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    static Object firebase(String path) {
        Object[] value = new Object[2];
        node(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                value[0] = s.getValue();
                value[1] = true;
            }

            @Override public void onCancelled(DatabaseError e) {
            }
        });
        waitFor("the Firebase value of " + path, () -> value[1] != null);
        return value[0];
    }

    static void waitForStatus(String request, int status) {
        waitFor("Firebase status " + status, () -> {
            Object v = firebase("REQUESTS/" + request + "/status");
            return v instanceof Number && ((Number) v).intValue() == status;
        });
    }

    /** Posts a form to the backend as the signed-in provider and returns the whole reply. */
    static JsonObject api(String path, String form) {
        String token = KneebuProviderApplication.Companion.getLoggedInUser(KneebuProviderApplication.Companion.getPref()).getAccess_token();
        try {
            HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create(System.getProperty("backend.url") + path)).header("accesstoken", token)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            return JsonParser.parseString(reply.body()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
