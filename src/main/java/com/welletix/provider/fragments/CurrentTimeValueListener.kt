/*
 * Receives the server timestamp read once after the timer starts, stores it on the fragment and
 * passes it, with the request id, to doUpdateRequest.
 */
package com.welletix.provider.fragments

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.provider.firebase_database.FirebaseHelper

class CurrentTimeValueListener
constructor(private var fragment:  InProgressServiceFragment) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists() && dataSnapshot.value != null) {
            // The cast throws unless the stored value is a Long, which a resolved server timestamp
            // is.
            fragment.currentServerTimestamp = dataSnapshot.value as Long
            Log.d("startTime", fragment.currentServerTimestamp.toString() + "")
            FirebaseHelper.getRequestIdListener(fragment.requestId)
                    .removeEventListener(fragment.requestIdValueEventListner)
            fragment.doUpdateRequest(fragment.requestId, fragment.currentServerTimestamp)
        }
    }

    // Errors are ignored, so a failed read never reaches doUpdateRequest.
    override fun onCancelled(databaseError: DatabaseError) {}
}
