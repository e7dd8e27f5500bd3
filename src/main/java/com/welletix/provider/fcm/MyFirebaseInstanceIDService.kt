/*
 * Stores each new Firebase Cloud Messaging registration token in the private "pref_user"
 * preferences under "device_token", replacing the previous one, so other code can read the latest
 * token there.
 */
package com.welletix.provider.fcm

import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {
    companion object {
        var TAG = "MyFirebaseInstanceIDService"
    }

    private lateinit var mPref: SharedPreferences

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed token: $token")
        mPref =getSharedPreferences("pref_user", MODE_PRIVATE)
        mPref.edit().putString("device_token", token).apply()
    }
}
