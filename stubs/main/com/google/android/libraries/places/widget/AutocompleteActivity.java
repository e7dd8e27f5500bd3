// Stands in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK, not usable here): a
// search screen where the user types a place and confirms it. Where the address or coordinates are asked for, they
// come from the place-details request to the backend stand-in (RequestParameters.GOOGLE_BASE_URL).
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welletix.provider.retrofit.RequestParameters;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

public class AutocompleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText query = new EditText(this);
        query.setId(android.R.id.edit);
        query.setHint("Search");
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        Button select = new Button(this);
        select.setId(android.R.id.button1);
        select.setText("Select");
        select.setOnClickListener(v -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty()) {
                query.setError("Type a place");
                return;
            }
            Intent result = new Intent().putExtra(Autocomplete.EXTRA_PLACE_TEXT, text);
            ArrayList<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
            // Only ADDRESS or LAT_LNG leads to a details request; other fields return just the
            // typed text.
            if (fields == null || !(fields.contains("ADDRESS") || fields.contains("LAT_LNG"))) {
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            select.setEnabled(false);
            new Thread(() -> {
                JSONObject details = details(text);
                runOnUiThread(() -> {
                    if (details != null && fields.contains("ADDRESS")) {
                        result.putExtra(Autocomplete.EXTRA_ADDRESS, details.optString("formatted_address"));
                    }
                    JSONObject geometry = details == null ? null : details.optJSONObject("geometry");
                    JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
                    if (location != null && fields.contains("LAT_LNG")) {
                        result.putExtra(Autocomplete.EXTRA_LAT, location.optDouble("lat"))
                                .putExtra(Autocomplete.EXTRA_LNG, location.optDouble("lng"));
                    }
                    setResult(RESULT_OK, result);
                    finish();
                });
            }).start();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(query);
        layout.addView(select);
        setContentView(layout);
    }

    /** The place's details, or null when the service does not know it or can't be reached. */
    private static JSONObject details(String placeId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(RequestParameters.Companion.getGOOGLE_BASE_URL()
                    + "maps/api/place/details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8")).openConnection();
            try (InputStream in = connection.getInputStream()) {
                JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                return "OK".equals(reply.optString("status")) ? reply.getJSONObject("result") : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // When the details can't be fetched, the screen still returns RESULT_OK with only the
            // typed text, whereas the SDK's activity reports a failure with its RESULT_ERROR code.
            return null;
        }
    }
}
