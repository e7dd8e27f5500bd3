package com.welletix.provider.firebase_database.firebase_models

/**
 * A chat participant's entry under USERSDETAILS; isOnline is 1 while the user is online. The
 * defaults give the no-argument constructor the database needs to read an entry back.
 */
data class FirebaseCustomerModel(
    var name: String = "",
    var imageUrl: String = "",
    var isOnline: Int = 0
) {
}
