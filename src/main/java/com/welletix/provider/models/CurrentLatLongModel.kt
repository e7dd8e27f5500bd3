/*
 * Holds a mutable latitude and longitude, each defaulting to 0.0 when not passed.
 */
package com.welletix.provider.models

data class CurrentLatLongModel(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
)
