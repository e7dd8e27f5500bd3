// Stands in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK, not usable here): the app only
// creates one.
package com.google.android.libraries.places.api.net;

/**
 * No methods here; the SDK's client fetches places and autocomplete predictions.
 */
public interface PlacesClient {
}
