// Stands in for com.google.android.libraries.places.api.model.Place (Places SDK, not usable here): the place the user
// typed in the stand-in search screen; its details come from the app's own place-details request.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ID, NAME }

    private final String id;
    private final String name;
    private final String address;

    public Place(String id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Null: the typed place has no coordinates (the callers ask for ID and NAME only). */
    public LatLng getLatLng() {
        return null;
    }
}
