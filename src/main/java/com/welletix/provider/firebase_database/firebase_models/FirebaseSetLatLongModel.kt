/*
 * Location record with a user id and type, both required because they lack defaults.
 */
package com.welletix.provider.firebase_database.firebase_models

data class FirebaseSetLatLongModel(

    var latitude : Double = 0.0,
    var longitude : Double = 0.0,
    var user_id : Int,
    var type : String
) {
}
