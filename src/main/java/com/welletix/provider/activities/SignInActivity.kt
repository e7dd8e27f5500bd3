/*
 * Signs a provider in with e-mail and password, and alongside that gets location permission, turns
 * on location services and geocodes one fix into a country, region and currency that are saved and
 * sent with the login. onCreate wires the location helper and its callback, starts the permission
 * request, localizes the views and, for a stored user who is logged off, can offer fingerprint
 * unlock instead of the password. The sign-in button validates the fields, picks a device token
 * and calls callSignIn, which runs the request built by signIn on an IO thread and handles the
 * reply on the main thread. A successful login and a fingerprint unlock both lead to the same next
 * screen, chosen by the user's service categories and paypal_email. The location callback shares
 * the country through currentCountryName, so a login sent before the first fix falls back to the
 * stored country.
 */
package com.welletix.provider.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.fingerprint.FingerprintManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.OTPSelectorDialog
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.models.UserCountryDataModel
import com.welletix.provider.models.UserCurrencyData
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.AsteriskPasswordTransformationMethod
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.FingerprintDialog
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.LocationActivityHelper
import com.welletix.provider.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_sign_in.*

import org.greenrobot.eventbus.Subscribe

@SuppressLint("CheckResult")
class SignInActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the location permission; onRequestPermissionsResult only acts on results
     * that carry this code.
     */
    private val MY_PERMISSIONS_REQUEST_LOCATION = 111
    private lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Filled by the location callback from the geocoded address and read by signIn; it stays empty
     * until a fix has been geocoded.
     */
    private var currentCountryName: String = ""
    private lateinit var permissionDialog: PermissionDialog
    private var latitudeValue: Double = 0.0
    private var longitudeValue: Double = 0.0
    /**
     * The "pref_user" store; it holds the device token read at sign-in and is passed to loginUser
     * and setCurrentLatLong.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Cancelling the permission dialog runs checkPermission again, so the location request is
     * repeated rather than dropped.
     */
    internal var onCancelClickListener = DialogInterface.OnClickListener { _, _ -> checkPermission() }

    /**
     * The on ok click listener.
     */
    internal var onOkClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        // Hands off to KneebuUtils.appDetailIntent with this activity, after closing the dialog so
        // it does not stay over the next screen.
        KneebuUtils.appDetailIntent(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        KneebuUtils.hideKeyboard(this, et_email_id)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Registered here so message() receives language-refresh events; onDestroy unregisters it,
        // and the two calls must stay paired.
        GlobalBus.getBus().register(this)

        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        // The helper and callback are wired before checkPermission, because a granted permission
        // can lead straight to switchOnLocation and then to create/resume, which deliver fixes to
        // this callback.
        locationActivityHelper.setActivity(this)
        locationActivityHelper.setCallback(callback)

        checkPermission()

        initViews()
        // For a stored user the e-mail is prefilled. The fingerprint dialog opens only when
        // showFingerPrintDialog() and isLogoff() are both true and the "activity" extra is not
        // "home_activity". For example, extra "home_activity" means no dialog; no extra at all
        // means the dialog opens if the user is logged off. When showFingerPrintDialog() is false
        // the password field gets focus instead.
        if (KneebuProviderApplication.isLogin()) {
            val loginUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            et_email_id.setText(loginUser.email)

            if (KneebuProviderApplication.showFingerPrintDialog()) {
                if (intent.hasExtra("activity")) {
                    if (!intent.getStringExtra("activity").equals("home_activity")) {
                        if (KneebuProviderApplication.isLogoff()) {
                            showFingerPrintAuthDialog()
                        }
                    }
                } else {
                    if (KneebuProviderApplication.isLogoff()) {
                        showFingerPrintAuthDialog()
                    }
                }

            } else {
                et_password.requestFocus()
            }
        }
        txt_forgot_password.setOnClickListener {
            showOTPOptions()
        }

        btn_sign_in.setOnClickListener {
            KneebuUtils.hideKeyboard(applicationContext, btn_sign_in)
            if (isValidate()) {
                // Token order: a non-empty "device_token" in pref_user comes first, then
                // KneebuUtils.getFirebaseToken(). If neither exists, a network-error snackbar is
                // shown and no request is sent.
                if (sharedPreferences.getString("device_token", "") != null && !TextUtils.isEmpty(sharedPreferences.getString("device_token", ""))) {
                    val deviceToken = sharedPreferences.getString("device_token", "") ?: ""
                    callSignIn(deviceToken)
                } else {
                    if (KneebuUtils.getFirebaseToken() != null) {
                        val deviceToken = KneebuUtils.getFirebaseToken().toString()
                        callSignIn(deviceToken)
                    } else {
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this@SignInActivity, getString(R.string.err_network_response)), this@SignInActivity)
                    }
                }

            }
        }

        tv_sign_up.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
        //mask the password with asterisks
        val mPasswordTransformationMethod = AsteriskPasswordTransformationMethod()
        et_password.transformationMethod = mPasswordTransformationMethod
        /**
         *  API 19 TO 20
         */
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        // From API 19 the content is laid out behind the status bar; on API 19 and 20 that bar is
        // made translucent through the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        /**
         *
         *   5.0+ VERSION
         *
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the translucent flag is cleared and the status bar color is set to
            // transparent instead, so the layout flags above still draw content under it.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }


        val clickContent = SpannableString(getString(R.string.i_am_searching))
        // The underline span covers the whole text, from index 0 to its length.
        clickContent.setSpan(UnderlineSpan(), 0, clickContent.length, 0)
        txtNibuUserLink.text = clickContent
        txtNibuUserLink.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-link.example/customer"))
            // NEW_TASK lets the viewer open in its own task. If no app can handle the VIEW intent,
            // the exception is caught and only logged.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(browserIntent)
            } catch (error: ActivityNotFoundException) {
                error.printStackTrace()
            }
        }
    }

    private fun checkPermission() {
        // Granted leads to switchOnLocation. A denial shows a toast and asks again, so the request
        // repeats until it is granted or permanently declined. A permanent decline creates the
        // PermissionDialog with the OK and cancel listeners above.
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                switchOnLocation()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                Toast.makeText(this@SignInActivity, "Permission Denied", Toast.LENGTH_LONG).show()
                checkPermission()
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(this@SignInActivity, onOkClickListener, onCancelClickListener, "Location Permission denied", getString(R.string.app_name))
            }
        }, "Please enable location permission", MY_PERMISSIONS_REQUEST_LOCATION, Manifest.permission_group.LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switchOnLocation()
                } else {
                    checkPermission()
                }
                return
            }
        }
    }

    private fun showFingerPrintAuthDialog() {
        // FingerprintManager exists only from API 23. On older devices, devices without the
        // service, or without enrolled fingerprints, no dialog appears and nothing moves the focus
        // to the password field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerPrintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
            if (fingerPrintManager != null && fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()) {
                // The title and the localized prompt go to the dialog. Cancel moves focus to the
                // password field, and an error only shows a snackbar.
                FingerprintDialog.newInstance(getString(R.string.unlock_kneebu), KneebuUtils.getString(this, getString(R.string.confirm_your_fingerprint)), object : FingerprintDialog.OnDialogClickListener {
                    override fun onCancel() {
                        et_password.requestFocus()
                    }

                    override fun onAuthenticated() {
                        val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                        // Clearing is_log_off records the unlock as a login, so the next start
                        // will not offer the fingerprint dialog until the flag is set again.
                        KneebuProviderApplication.pref.edit().putBoolean("is_log_off", false).apply()
                        // Routing matches callSignIn: with categories and a non-empty paypal_email
                        // the user goes to DrawerActivity; with categories but no paypal_email, to
                        // PayPalDetailActivity with the task cleared; with no categories, to
                        // SelectCategoryActivity. This activity then finishes.
                        if (user.spcategories != null && !user.spcategories.isEmpty()) {
                            if (user.paypal_email != null && !user.paypal_email.isNullOrEmpty()) {
                                startActivity(Intent(this@SignInActivity, DrawerActivity::class.java))
                            } else {
                                startActivity(Intent(this@SignInActivity, PayPalDetailActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            }
                        } else {
                            startActivity(Intent(this@SignInActivity, SelectCategoryActivity::class.java))
                        }
                        finish()
                    }

                    override fun onError() {
                        KneebuUtils.showSnackBar("error", this@SignInActivity)
                    }
                }).show(getSupportFragmentManager(), FingerprintDialog.FRAGMENT_TAG)
            }
        }
    }

    private fun showOTPOptions() {
        val mOTPDialog = OTPSelectorDialog(this, this, false)
        mOTPDialog.showDialog()
        mOTPDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(type: String) {
                // The chosen item is compared with the localized labels and mapped to the
                // "otp_type" extra "sms" or "email". Any other value opens nothing.
                if (type == getString(R.string.text)) {
                    val mIntent = Intent(this@SignInActivity, ResetPasswordActivity::class.java)
                    mIntent.putExtra("otp_type", "sms")
                    startActivity(mIntent)
                } else if (type == getString(R.string.email)) {
                    val mIntent = Intent(this@SignInActivity, ResetPasswordActivity::class.java)
                    mIntent.putExtra("otp_type", "email")
                    startActivity(mIntent)
                }
            }
        })
    }

    /**
     * Sets window flag.
     *
     * @param activity the activity
     * @param bits     the bits
     * @param on       the on/off flag
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            // OR sets the bits and AND with the inverse clears them, leaving the other flags as
            // they were. For example, flags 0b0110 with bits 0b0010 cleared give 0b0100. The
            // attributes are assigned back so the window applies the change.
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Checks the e-mail and password fields and shows a message for the first invalid one.
     *
     * @return true when both fields are valid
     */
    private fun isValidate(): Boolean {
        // Checks run in order and stop at the first failure: empty e-mail, then e-mail pattern on
        // the trimmed text, then empty password. An e-mail of only spaces passes the empty check
        // but fails the pattern. The password is not trimmed.
        if (TextUtils.isEmpty(et_email_id.text.toString())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.val_enter_email)), this)
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(et_email_id.text.toString().trim()).matches()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.val_invalid_email)), this)
            return false
        } else {
            if (TextUtils.isEmpty(et_password.text.toString())) {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.val_enter_password)), this)
                return false
            } else {
                return true
            }
        }
    }

    /**
     * SignIn API Calling
     */
    private fun callSignIn(deviceToken: String) {
        // Without connectivity only a snackbar is shown. Otherwise the progress dialog stays up
        // until one of the consumers below dismisses it.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)
            val mSignInService: Observable<SignUpModel> = signIn(deviceToken)
            /* ------ Rx-Kotlin code to hit web service and handle response ------- */
            mSignInService.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { mSignUpResponse: SignUpModel? ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)
                            // If the activity was destroyed while the request was running, the
                            // result is dropped so no views or dialogs of the dead activity are
                            // touched. The isDestroyed check exists only from API 17.
                            return@Consumer
                        mSignUpResponse?.let {
                            if (mSignUpResponse.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // The user is saved before routing, because the paypal_email test
                                // below reads the stored user back, while the category test uses
                                // the reply directly.
                                KneebuProviderApplication.loginUser(mSignUpResponse.data, sharedPreferences, true)
                                KneebuProviderApplication.pref.edit().putBoolean("is_log_off", false).apply()
                                KneebuProviderApplication.pref.edit().putBoolean("check_user_via_signup", false).apply()
                                val getFullNameFromFirstLastName = getString(R.string.fullname, mSignUpResponse.data.first_name, mSignUpResponse.data.last_name)
                                // The provider is stored under the server id with the name built
                                // from the "fullname" format resource, so "Ann" and "Lee" give
                                // whatever that resource makes of them.
                                FirebaseHelper.addNewProvider(mSignUpResponse.data.id, FirebaseCustomerModel(getFullNameFromFirstLastName, mSignUpResponse.data.profile_image, 1))
                                if (mSignUpResponse.data.spcategories != null && !mSignUpResponse.data.spcategories.isEmpty()) {
                                    val loginUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                                    if (loginUser.paypal_email != null && !loginUser.paypal_email.isNullOrEmpty()) {
                                        startActivity(Intent(this, DrawerActivity::class.java))
                                    } else {
                                        startActivity(Intent(this, PayPalDetailActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                    }
                                } else {
                                    startActivity(Intent(this, SelectCategoryActivity::class.java))
                                }
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                // A reply that is not a success shows the server's own message;
                                // network or parse errors go to the error consumer and show a
                                // generic text.
                                KneebuUtils.showSnackBar(mSignUpResponse.message, this@SignInActivity)
                            }
                        }
                    }, Consumer { error: Throwable? ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this@SignInActivity, getString(R.string.something_went_wrong)), this@SignInActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@SignInActivity, getString(R.string.err_network_response)), this@SignInActivity)
        }
    }

    /**
     * SignIn web service
     */
    private fun signIn(deviceToken: String): Observable<SignUpModel> {
        // Request body for login. "country" comes from the geocoded currentCountryName if set,
        // otherwise from the stored UserCountryDataModel. When neither exists, for example on a
        // first run before any fix, the key is left out.
        val params = HashMap<String, String>()
        params["email"] = et_email_id.text.toString()
        params["password"] = et_password.text.toString()
        params["device_type"] = "android"
        params["device_token"] = deviceToken

        if (currentCountryName != null && !TextUtils.isEmpty(currentCountryName)) {
            params["country"] = currentCountryName
        } else {
            if (KneebuProviderApplication.getCurrentLatLong(KneebuProviderApplication.pref) != null) {
                val userCountryDataModel = KneebuProviderApplication.getCurrentLatLong(KneebuProviderApplication.pref)
                params["country"] = userCountryDataModel!!.country_name
            }
        }
        return APIServices().getApiInterface().login(params)
    }

    /**
     * Applies the localized texts to the labels, hints and buttons.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // Each label goes through KneebuUtils.getString with the resource text, so calling this
        // again after a language change refreshes every label.
        txt_email.text = KneebuUtils.getString(this, getString(R.string.email))
        et_email_id.hint = KneebuUtils.getString(this, getString(R.string.enter_email))
        txt_pass.text = KneebuUtils.getString(this, getString(R.string.password))
        et_password.hint = KneebuUtils.getString(this, getString(R.string.enter_pass))
        txt_forgot_password.text = KneebuUtils.getString(this, getString(R.string.forgot_password))
        btn_sign_in.text = KneebuUtils.getString(this, getString(R.string.sign_in))
        tv_sign_up.text = KneebuUtils.getString(this, getString(R.string.sign_up_for_an_accnt))
    }

    /**
     * Reloads the texts when the language has been changed.
     *
     * @param message the bus message
     */
    @Subscribe
    fun message(message: Events.FragmentActivityMessage) {
        // Only the refresh_language message reloads the texts; any other message on this event
        // type is ignored.
        if (message.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalBus.getBus().unregister(this)
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {
        // After a suspension the client reconnects.
        mGoogleApiClient.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d("Error occurred : ", connectionResult.errorMessage ?: "")
    }

    ////////////////////////////////////////////////////////////////////////////
    //Implement switch on GPS
    ////////////////////////////////////////////////////////////////////////////

    private fun switchOnLocation() {
        val mLocationSettingsClient = LocationServices.getSettingsClient(this)
        val mLocationSettingRequest = LocationSettingsRequest.Builder()
        // High accuracy, with updates every 10000 ms and at most every 5000 ms. The settings check
        // tests whether the device can meet this request.
        val locationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationSettingRequest.addLocationRequest(locationRequest)

        mLocationSettingsClient.checkLocationSettings(mLocationSettingRequest.build()).addOnCompleteListener(this) { tasks ->
            if (!tasks.isSuccessful) {
                if (tasks.exception != null) {
                    when ((tasks.exception as ApiException).statusCode) {
                        // RESOLUTION_REQUIRED shows the system dialog to turn location on, with
                        // request code 1, and its answer comes back in onActivityResult.
                        // SETTINGS_CHANGE_UNAVAILABLE can't be resolved here, so only a toast is
                        // shown.
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            Log.i("LogInActivity", "Show location enable library")
                            try {
                                val resolvable = tasks.exception as ResolvableApiException//enable location dialog show
                                resolvable.startResolutionForResult(this@SignInActivity, 1)
                            } catch (e: IntentSender.SendIntentException) {
                                Log.i("LogInActivity", "PendingIntent unable to execute request.")
                            }

                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                            Log.i("LogInActivity", errorMessage)
                            Toast.makeText(this@SignInActivity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                // The settings already meet the request, so the helper starts delivering fixes to
                // the callback.
                locationActivityHelper.create()
                locationActivityHelper.resume()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 is the resolution started in switchOnLocation. Accepting starts location updates;
        // declining runs the settings check again, so the dialog comes back.
        if (requestCode == 1) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i("LoginActivity", "User agreed to make required location settings changes.")
                    locationActivityHelper.create()
                    locationActivityHelper.resume()
                }
                Activity.RESULT_CANCELED -> {
                    switchOnLocation()
                    Log.i("LoginActivity", "User chose not to make required location settings changes.")
                }
            }
        }
    }

    private var locationActivityHelper = LocationActivityHelper()
    private var callback = object : LocationActivityHelper.Callback {
        override fun onLocation(location: Location) {

            // Updates pause at the first fix, so one location is geocoded per create/resume cycle.
            locationActivityHelper.pause()

            latitudeValue = location.latitude
            longitudeValue = location.longitude

            val geocoder = Geocoder(this@SignInActivity, Locale.getDefault())
            val addresses: List<Address>

            try {
                // One address at most is asked for. The first one gives the country, the city
                // (locality, or empty) and the state (adminArea, or empty).
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (addresses != null && !addresses.isEmpty()) {
                    Log.d("Calling Address is ", addresses[0].countryName)
                    currentCountryName = addresses[0].countryName

                    var cityName = ""
                    if (!TextUtils.isEmpty(addresses[0].locality)) {
                        cityName = addresses[0].locality
                    }
                    val state = addresses[0].adminArea ?: ""
                    val userCountryDataModel = UserCountryDataModel(location.latitude, location.longitude, currentCountryName, state)
                    // The country data is saved to pref_user, and signIn reads it back when
                    // currentCountryName is empty.
                    KneebuProviderApplication.setCurrentLatLong(userCountryDataModel, sharedPreferences)

                    // The currency comes from a locale built only from the ISO country code. For
                    // example, "DE" gives currency code "EUR"; the symbol depends on the default
                    // locale. The data is saved to KneebuProviderApplication.pref.
                    val userCurrencyData = UserCurrencyData(currentCountryName, cityName,
                            Currency.getInstance(java.util.Locale("", addresses[0].countryCode)).currencyCode.toString(),
                            Currency.getInstance(java.util.Locale("", addresses[0].countryCode)).symbol.toString(),
                            addresses[0].countryCode)
                    KneebuProviderApplication.setCurrencyData(userCurrencyData, KneebuProviderApplication.pref)
                }
            } catch (e: IOException) {
                // geocoding failures are ignored
            }
        }

        override fun onError(throwable: Throwable) {
            // Location errors are only printed; the helper is not resumed and the permission is
            // not requested again.
            throwable.printStackTrace()
        }
    }
}
