package com.welletix.provider.firebase_database.firebase_models

import com.google.firebase.database.ServerValue

/**
 * One chat message; type 1 is text and type 2 an image at imageUrl. The timestamp defaults to
 * ServerValue.TIMESTAMP, so the database fills in server time on write.
 */
data class FirebaseMessageModel(
    var message: String = "",
    var type: Int = 1,
    var timestamp: Any = ServerValue.TIMESTAMP,
    var imageUrl: String = "",
    var isProvider: Boolean = false
) {
}
