/*
 * Reports whether the active network is connected, and whether it is Wi-Fi or mobile; each check
 * reads it through activeNetwork, and no service or no active network gives false.
 */
package com.welletix.provider.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * Network state checks on the active network. A null context counts as not connected.
 */
object Connectivity {

    @Suppress("DEPRECATION")
    private fun activeNetwork(context: Context?): NetworkInfo? =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo

    @Suppress("DEPRECATION")
    fun isConnected(context: Context?): Boolean = activeNetwork(context)?.isConnected == true

    /**
     * The == true turns a null from the safe-call chain into false; a connected network of another
     * type is false too.
     */
    @Suppress("DEPRECATION")
    fun isConnectedWifi(context: Context?): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    @Suppress("DEPRECATION")
    fun isConnectedMobile(context: Context?): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true
}
