package com.welletix.provider.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Location fixes for an activity through the platform LocationManager: create() gets the manager,
 * resume() starts updates from the enabled GPS and network providers, pause() stops them. Each
 * fix goes to Callback.onLocation on the main thread; a caller wanting one fix pauses in it.
 * Missing permission or no enabled provider goes to Callback.onError.
 */
class LocationActivityHelper {

    interface Callback {
        fun onLocation(location: Location)
        fun onError(throwable: Throwable)
    }

    private var activity: Activity? = null
    private var callback: Callback? = null
    private var locationManager: LocationManager? = null

    /**
     * One listener serves all providers, so a single removeUpdates stops them all.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            callback?.onLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Call after setActivity; before it, the manager stays null and resume does nothing.
     */
    fun create() {
        locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    @SuppressLint("MissingPermission")
    fun resume() {
        // With no manager, nothing is requested and onError is not called.
        val manager = locationManager ?: return
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            callback?.onError(IllegalStateException("No location provider is enabled"))
            return
        }
        try {
            for (provider in providers) {
                // 0 ms and 0 m ask for every fix; the main looper delivers callbacks on the main
                // thread.
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            callback?.onError(e)
        }
    }

    fun pause() {
        locationManager?.removeUpdates(listener)
    }
}
