/*
 * Latitude/longitude pair; both default to 0.0, so a no-argument constructor exists.
 */
package com.welletix.provider.firebase_database.firebase_models

data class FirebaseUserModel(
    var latitude : Double = 0.0,
    var longitude : Double = 0.0
) {
}
