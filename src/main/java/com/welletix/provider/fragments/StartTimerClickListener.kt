/*
 * Starts the timer by writing the server timestamp placeholder under the request, then reading the
 * resolved value once into the fragment's start listener.
 */
package com.welletix.provider.fragments

import android.view.View
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.welletix.provider.firebase_database.FirebaseHelper

internal class StartTimerClickListener(private var fragment: InProgressServiceFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val timeStampReference = FirebaseHelper.getCurrentTimeStamp(fragment.requestId)
        timeStampReference.setValue(ServerValue.TIMESTAMP, object : DatabaseReference.CompletionListener{
            override fun onComplete(e: DatabaseError?, ref: DatabaseReference) {
                // The read runs even when the write reports an error, because e is not checked.
                FirebaseHelper.getCurrentTimeStamp(fragment.requestId).addListenerForSingleValueEvent(fragment.currentTimeValueDuringStartListener)
            }
        })

    }


}
