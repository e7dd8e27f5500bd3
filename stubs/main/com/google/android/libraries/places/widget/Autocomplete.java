// Stands in for com.google.android.libraries.places.widget.Autocomplete (Places SDK, not usable here): opens the
// stand-in search screen and reads the place it returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_PLACE_TEXT = "places/place_text";

    private Autocomplete() {
    }

    /** The typed text is the place's id (the key of the place-details request), name and address. */
    public static Place getPlaceFromIntent(Intent intent) {
        String text = intent.getStringExtra(EXTRA_PLACE_TEXT);
        return new Place(text, text, text);
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
