// Stands in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK, not usable here): a
// search screen where the user types a place and confirms it.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE_TEXT, text));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(query);
        layout.addView(select);
        setContentView(layout);
    }
}
