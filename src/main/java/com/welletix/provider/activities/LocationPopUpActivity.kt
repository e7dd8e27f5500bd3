/*
 * Asks the user for location access and, once it is granted, connects a Google Play services
 * client, then logs the device's last known coordinates and the country reverse-geocoded from
 * them. Control runs from onCreate into checkPermission, then through the EasyPermissions
 * callbacks or onRequestPermissionsResult to connect(), whose onConnected callback starts the
 * location lookup. The client built in onCreate is shared by all of these callbacks, so it has to
 * exist before checkPermission runs. A denial leads straight back to checkPermission, and a
 * permanent decline builds a PermissionDialog whose two listeners either hand off to
 * KneebuUtils.appDetailIntent or ask again.
 */
package com.welletix.provider.activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.welletix.provider.R
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.PermissionDialog
import kotlinx.android.synthetic.main.activity_location_popup.*

import java.io.IOException
import java.util.Locale

class LocationPopUpActivity : BaseActivity(),GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Request code passed to EasyPermissions and matched again in onRequestPermissionsResult; it
     * only has to differ from other request codes this activity uses.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 111
    /**
     * Assigned in onCreate before checkPermission, so every permission and connection callback
     * below can rely on it being initialised.
     */
    private lateinit var mGoogleApiClient:GoogleApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_popup)
        txtImgineSimple.text = KneebuUtils.getString(this, getString(R.string.imagine_simple))
        // Registers this activity as both the connection and the failure listener, but does not
        // connect; connect() is only called once permission is granted.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        checkPermission()
    }
    private fun checkPermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                // Disconnecting first means a repeated grant restarts the connection, so
                // onConnected runs again with permission in place instead of connect() doing
                // nothing on a live client.
                if (mGoogleApiClient.isConnected) {
                    mGoogleApiClient.disconnect()
                }
                mGoogleApiClient.connect()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                Toast.makeText(this@LocationPopUpActivity, "Permission Denied", Toast.LENGTH_LONG).show()
                // Each denial re-asks at once, so the prompt repeats until the permission is
                // granted or permanently declined.
                checkPermission()
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: MutableList<String>) {
                // Stored in the field so that onOkClickListener can dismiss this exact dialog.
                permissionDialog = PermissionDialog(this@LocationPopUpActivity, onOkClickListener, onCancelClickListener, "Location Permission denied", getString(R.string.app_name))
            }
        }, "Please enable location permission", MY_PERMISSIONS_REQUEST_LOCATION, Manifest.permission_group.LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {    // If request is cancelled, the result arrays are empty.
            // Only the first result is checked, so a request for several permissions counts as
            // granted when its first entry is granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient.isConnected) {
                    mGoogleApiClient.disconnect()
                }
                mGoogleApiClient.connect()
            } else {
                checkPermission()
            }
        }
    }
    override fun onConnected(connectionHint: Bundle?) {

        // lastLocation yields the cached fix and may deliver null when no fix is available; the
        // null check below skips both the logging and the geocoding in that case.
        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient.lastLocation.addOnSuccessListener(this, OnSuccessListener<Location?> { location ->
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                val latitude = location.latitude
                val longitude = location.longitude
                Log.d("Latitute is ",location.latitude.toString())
                Log.d("Longitute is ",location.longitude.toString())
                val geocoder = Geocoder(this@LocationPopUpActivity, Locale.getDefault())
                try {
                    // Asks for at most one address; an IOException from the geocoder service is
                    // swallowed, so the lookup then ends with only the coordinates logged.
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    if (addresses != null && !addresses.isEmpty()) {
                        Log.d("Address is ",addresses.get(0).countryName)
                    }
                } catch (ignored: IOException) {
                }
            }
        })
    }
    override fun onConnectionSuspended(cause: Int) {
        // Reconnecting on suspension runs onConnected again, which repeats the location lookup.
        mGoogleApiClient.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // errorMessage can be null, so it is replaced with an empty string before logging.
        val errorMessage: String = connectionResult.errorMessage ?: ""
        Log.d("Error occurred : ", errorMessage)
    }

    /**
     * Cancelling the permanent-decline dialog restarts the permission request.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i -> checkPermission() }
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this@LocationPopUpActivity)
    }
}
