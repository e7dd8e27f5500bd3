/*
 * Timer record for Firebase; each time field defaults to ServerValue.TIMESTAMP, which the server
 * replaces with its own clock.
 */
package com.welletix.provider.firebase_database.firebase_models

import com.google.firebase.database.ServerValue

data class FirebaseRequestModel(
    var current_timestamp: Any = ServerValue.TIMESTAMP,
    var start_time: Any = ServerValue.TIMESTAMP,
    var resume_time: Any = ServerValue.TIMESTAMP,
    var stop_time: Any = ServerValue.TIMESTAMP,
    var total_time: Long = 0,
    var status: Int = 0
) {
}
