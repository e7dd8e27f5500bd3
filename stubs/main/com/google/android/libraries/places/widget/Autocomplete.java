// Stands in for com.google.android.libraries.places.widget.Autocomplete (Places SDK, not usable here): opens the
// stand-in search screen and reads the place it returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_PLACE_TEXT = "places/place_text";
    static final String EXTRA_FIELDS = "places/fields";
    static final String EXTRA_ADDRESS = "places/address";
    static final String EXTRA_LAT = "places/lat";
    static final String EXTRA_LNG = "places/lng";

    private Autocomplete() {
    }

    /**
     * The typed text is the place's id (the key of the place-details request) and name; its address is the one
     * that the place details give when ADDRESS was asked for, else the typed text.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        String text = intent.getStringExtra(EXTRA_PLACE_TEXT);
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        LatLng latLng = intent.hasExtra(EXTRA_LAT)
                ? new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0)) : null;
        return new Place(text, text, address != null ? address : text, latLng);
    }

    public static class IntentBuilder {
        private final ArrayList<String> fields = new ArrayList<>();

        /**
         * The mode is ignored here; the SDK shows its search full-screen or as an overlay by it.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            for (Place.Field field : fields) this.fields.add(field.name());
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putStringArrayListExtra(EXTRA_FIELDS, fields);
        }
    }
}
