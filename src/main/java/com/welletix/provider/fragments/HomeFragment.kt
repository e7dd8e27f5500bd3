/*
 * Drives the provider's home screen: it paints the cached profile and availability, refreshes them
 * from the server, and lets the provider toggle availability or open the service request list. On
 * creation it also turns a notification's arguments into one screen stacked over Home, and may ask
 * about fingerprint login. A server check decides whether location data must be captured. If so,
 * the location permission flow connects a Google API client, the last known fix is geocoded into
 * country, state and currency, those values are uploaded once, and a country mismatch against the
 * stored address forces a sign-out. Network replies arrive on the main thread through RxJava and
 * are dropped once the fragment is detached.
 */
package com.welletix.provider.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.welletix.provider.BaseFragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.activities.SignInActivity
import com.welletix.provider.models.CheckLocationModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.PermissionDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Implements the Google API client callbacks itself, so connection events for the location lookup
 * land in onConnected, onConnectionSuspended and onConnectionFailed below.
 */
class HomeFragment : BaseFragment(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Next availability code to send to the server, the opposite of the current one: 0 and 2 both
     * lead to 1, and 1 leads to 0. Written by checkAvaiablity, and again by the availability
     * button before each call.
     */
    private lateinit var status: String
    /**
     * Notification type read from the arguments; it decides which screen onViewCreated opens.
     */
    private var notificationFor = ""
    /**
     * These three payload ids stay empty unless their own notification type supplied them.
     */
    private var requestId = ""
    private var senderId = ""
    private var contactId = ""
    /**
     * Raised while reading the arguments and lowered before routing, so the routing runs at most
     * once per onViewCreated.
     */
    private var fromNotification = false
    /**
     * Set when the server reports that no location data is stored; getCurrentAddressDetails
     * consumes it to upload the geocoded values once and then clears it.
     */
    private var callingFromLocationDetailsApi = false
    /**
     * The private pref_user file, passed to loginUser whenever an updated user is saved.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Request code shared by EasyPermissions and onRequestPermissionsResult; both must use the
     * same value for a result to be matched.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 111
    /**
     * Assigned only when the permission is permanently declined; onOkClickListener dismisses it,
     * so that listener must not run before then.
     */
    private lateinit var permissionDialog: PermissionDialog


    /**
     * Registering here and unregistering in onDestroyView means bus events only arrive while this
     * view exists, which the handler needs because it calls requireView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_home)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).setText(KneebuUtils.getString(requireActivity(), getString(R.string.home)))
        // The app bar is made transparent, matching the transparent status bar set further down.
        requireView().findViewById<AppBarLayout>(R.id.ab_layout_common).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        // Used in this file only as the target of loginUser; reads of the user go through
        // KneebuProviderApplication.pref.
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // Built before any location work starts, because checkPermission and the permission
        // callbacks call connect on it, and the lateinit field throws if it is read before
        // assignment.
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()

        // Example: arguments {notification_for=chat, senderId=7} set senderId to 7, and the
        // routing below then opens ChatFragment with both values.
        if (arguments?.getString("notification_for") != null) {
            notificationFor = arguments!!.getString("notification_for") ?: ""
            // Taken once, so a restored or recreated Home does not open the target again.
            arguments!!.remove("notification_for")
            if (notificationFor == "chat") {
                fromNotification = true
                senderId = arguments!!.getString("senderId") ?: ""
            } else if (notificationFor == "stripe_verified") {
                fromNotification = true
            } else if (notificationFor == "support_reply") {
                fromNotification = true
                contactId = arguments!!.getString("contact_id") ?: ""
            } else {
                // Any other type, including new_service_request and service_touch, reads
                // request_id, though only service_completion_accepted forwards it below.
                fromNotification = true
                requestId = arguments!!.getString("request_id") ?: ""
            }
        }

        if (fromNotification) {
            fromNotification = false
            // Each case adds its screen over Home in frameContainer rather than replacing Home,
            // and puts it on the back stack so Back returns here. A type not listed here opens
            // nothing.
            when (notificationFor) {
                "new_service_request" -> {
                    val myServiceRequestsHomeFragment = MyServiceRequestsHomeFragment()
                    val bundle = Bundle()
                    bundle.putString("notification_for", notificationFor)
                    myServiceRequestsHomeFragment.arguments = bundle
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, myServiceRequestsHomeFragment)?.commit()
                }
                "service_completion_accepted" -> {
                    val completedRequestDetailFragment = CompletedRequestDetailFragment()
                    val bundle = Bundle()
                    bundle.putString("notification_for", notificationFor)
                    bundle.putString("request_id", requestId)
                    completedRequestDetailFragment.arguments = bundle
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, completedRequestDetailFragment)?.commit()
                }
                "service_touch" -> {
                    val notificationFragment = NotificationFragment()
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, notificationFragment)?.commit()
                }
                "chat" -> {
                    val chatFragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putString("notification_for", notificationFor)
                    bundle.putString("senderId", senderId)
                    chatFragment.arguments = bundle
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, chatFragment)?.commit()
                }
                "support_reply" -> {
                    val threadMessagesFragment = ThreadMessagesFragment()
                    val bundle = Bundle()
                    // thread_id is left out when contact_id was absent, so ThreadMessagesFragment
                    // then gets an empty bundle instead of an empty id.
                    if (contactId != "") {
                        bundle.putString("thread_id", contactId)
                    }
                    threadMessagesFragment.arguments = bundle
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, threadMessagesFragment)?.commit()
                }
                "stripe_verified" -> {
                    val showAccountInfo = ShowAccountInfo()
                    val bundle = Bundle()
                    // Marks the account screen as opened from a push notification.
                    bundle.putString("screen_from", "from_push_notification")
                    showAccountInfo.arguments = bundle
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, showAccountInfo)?.commit()
                }
            }
        }

        // Status bar handling by API level: 19 and 20 get a translucent status bar, 19 and up lay
        // content out behind it, and 21 and up clear the translucency again and paint the bar
        // transparent instead.
        if (Build.VERSION.SDK_INT in 19..20) {
            setWindowFlag(requireActivity(), WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(requireActivity(), WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            requireActivity().window.statusBarColor = Color.TRANSPARENT
        }
        // The profile request starts first, initViews then paints the cached user at once, and the
        // profile reply repaints the screen when it arrives; getLocationDetails relies on
        // mGoogleApiClient, which is built above.
        getProfileWS()
        initViews()
        getLocationDetails()
        // Sign-up users on API 23 and up, with fingerprint hardware and at least one enrolled
        // finger, are asked about fingerprint login. Other sign-up users on 23 and up go straight
        // to showVerifingMessage, and everyone else gets it only when showBgCheckMsgDialog allows
        // it.
        if (KneebuProviderApplication.checkUserIsViaSignUp()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val fingerprintManager = FingerprintManagerCompat.from(requireContext())
                if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) {
                    isFingerPrintSupport()
                } else {
                    showVerifingMessage()
                }
            } else {
                if (KneebuProviderApplication.showBgCheckMsgDialog()) {
                    showVerifingMessage()
                }
            }
        }
        if (!KneebuProviderApplication.checkUserIsViaSignUp()) {
            if (KneebuProviderApplication.showBgCheckMsgDialog()) {
                showVerifingMessage()
            }
        }

        // The new code comes from the stored user, not from the status field: 0 or 2 sends 1, and
        // 1 sends 0. Example: a busy provider (2) tapping the button asks to become available (1).
        requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setOnClickListener {
            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            if (user.is_available == "0") {
                status = "1"
            } else if (user.is_available == "1") {
                status = "0"
            } else if (user.is_available == "2") {
                status = "1"
            }
            callSetAvaibilityWS(status)
        }

        // Opens the service requests list over Home, on the back stack, without notification
        // arguments.
        requireView().findViewById<AppCompatButton>(R.id.btn_my_service_req).setOnClickListener {
            val myServiceRequestsHomeFragment = MyServiceRequestsHomeFragment()
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()

            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, myServiceRequestsHomeFragment)?.commit()
        }
    }

    /**
     * Non-cancelable prompt. Either answer clears check_user_via_signup and stores the choice in
     * show_finger_print_dialog (false for No, true for Yes) before continuing to
     * showVerifingMessage.
     */
    private fun isFingerPrintSupport() {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(
                KneebuUtils.getString(
                        requireActivity(),
                        getString(R.string.do_you_want_enable_fingerprint)
                )
        )

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, KneebuUtils.getString(requireActivity(), getString(R.string.no)), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                KneebuProviderApplication.pref.edit().putBoolean("check_user_via_signup", false).apply()
                KneebuProviderApplication.pref.edit().putBoolean("show_finger_print_dialog", false).apply()
                alertDialog.dismiss()
                showVerifingMessage()
            }
        })

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(), getString(R.string.yes)), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                KneebuProviderApplication.pref.edit().putBoolean("check_user_via_signup", false).apply()
                KneebuProviderApplication.pref.edit().putBoolean("show_finger_print_dialog", true).apply()
                alertDialog.dismiss()
                showVerifingMessage()
            }
        })
        alertDialog.show()
    }

    /**
     * Returns early for a detached fragment before touching Connectivity; with no connection it
     * only shows a snack bar.
     */
    private fun getProfileWS() {
        if (activity == null) return
        when {
            Connectivity.isConnected(activity) -> {
                getProfile()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<SignUpModel> {
                            @Throws(Exception::class)
                            override fun accept(signUpModel: SignUpModel?) {
                                // The reply can arrive after the fragment is gone, when
                                // requireView and requireActivity would throw, so it is dropped.
                                if (!this@HomeFragment.isAdded) return
                                if (signUpModel != null) {
                                    if (signUpModel.status == AppConstants.SUCCESS) {
                                        val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                                        user.is_available = signUpModel.data.is_available
                                        // Repaints the label, dot and button for the server's
                                        // availability code, and sets status to the code a tap
                                        // would send.
                                        checkAvaiablity(signUpModel.data.is_available)

                                        if (requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable) != null) {
                                            // 0 is gray, 1 is green and 2 is red; any other code
                                            // leaves the image unchanged.
                                            when (signUpModel.data.is_available) {
                                                "0" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.gray_circle)
                                                "1" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.green_circle_64)
                                                "2" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.red_circle)
                                            }
                                        }
                                        // The profile reply replaces the saved user, so the unread
                                        // counts and currency held in the stored user are copied
                                        // over first; otherwise saving would replace them with the
                                        // reply's values.
                                        signUpModel.data.unread_message_cnt = user.unread_message_cnt
                                        signUpModel.data.unread_notification_cnt = user.unread_notification_cnt
                                        signUpModel.data.currency_symbol = user.currency_symbol
                                        signUpModel.data.currency_code = user.currency_code
                                        KneebuProviderApplication.loginUser(signUpModel.data, sharedPreferences, true)
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(signUpModel.message, activity)
                                    }
                                }
                            }
                        }, object : Consumer<Throwable> {
                            @Throws(Exception::class)
                            override fun accept(e: Throwable?) {
                                if (!this@HomeFragment.isAdded) return
                                KneebuUtils.dismissProgressDialog()
                                Log.e("error", e.toString())
                                // Failure shows a generic message; the exception itself only goes
                                // to the log.
                                KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                            }
                        })
            }

            else -> KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Request for the signed-in provider's profile, subscribed on the io scheduler by
     * getProfileWS.
     */
    private fun getProfile(): Observable<SignUpModel> {
        return APIServices().getApiInterface().getProfile()
    }

    private fun showVerifingMessage() {
        KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
    }

    /**
     * Shows a progress dialog, casting both activity and context to DrawerActivity, then sends the
     * code. On success it repaints the controls and saves the new code into the stored user. Only
     * codes 0 and 1 are handled on success, and the button never sends 2.
     */
    private fun callSetAvaibilityWS(status: String) {
        when {
            Connectivity.isConnected(activity) -> {
                KneebuUtils.showProgressDialog(
                        activity as DrawerActivity,
                        context as DrawerActivity,
                        true
                )
                getData(status).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<CommonModel> {
                            @Throws(Exception::class)
                            override fun accept(commonModel: CommonModel?) {
                                if (!this@HomeFragment.isAdded) return
                                if (commonModel != null) {
                                    if (commonModel.status == AppConstants.SUCCESS) {
                                        KneebuUtils.dismissProgressDialog()
                                        // Now available, so the button offers the opposite choice,
                                        // Not available.
                                        if (status == "1") {
                                            requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.not_available)))
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_avaiable_status).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.available)))
                                            requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.green_circle_64)
                                            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                                            user.is_available = "1"
                                            KneebuProviderApplication.loginUser(user, sharedPreferences, true)
                                        }
                                        // Now unavailable: gray dot, with the button offering
                                        // Available.
                                        if (status == "0") {
                                            requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.gray_circle)
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_avaiable_status).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.not_available)))
                                            requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.available)))
                                            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                                            user.is_available = "0"
                                            KneebuProviderApplication.loginUser(user, sharedPreferences, true)
                                        }
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(commonModel.message, activity)
                                    }
                                }
                            }
                        }, object : Consumer<Throwable> {
                            @Throws(Exception::class)
                            override fun accept(e: Throwable?) {
                                if (!this@HomeFragment.isAdded) return
                                // The progress dialog is closed on failure too, so it does not
                                // stay on screen.
                                KneebuUtils.dismissProgressDialog()
                                Log.e("error", e.toString())
                                KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                            }
                        })
            }
            else -> KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Request that sets availability to the given code.
     */
    private fun getData(status: String): Observable<CommonModel> {
        return APIServices().getApiInterface().setspavailability(status)
    }

    /**
     * Sets or clears bits in the window's flags, then writes the attributes back so the window
     * applies them. Example: flags 0b0110 with bits 0b0001 and on gives 0b0111; flags 0b0110 with
     * bits 0b0010 and off gives 0b0100.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Paints from the saved user only, with no network call; runs at start and whenever the bus
     * reports that the user model changed.
     */
    private fun initViews() {
        val spUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_user_profile).setImageURI(spUser.profile_image)
        checkAvaiablity(spUser.is_available)
    }

    /**
     * Besides painting, records in status the code a tap would send. Example: userIsAvaiable 2
     * shows the red dot and the Busy label, sets status to 1 and makes the button offer Available.
     * An unknown code leaves the dot, label and button text untouched.
     */
    private fun checkAvaiablity(userIsAvaiable: String) {
        requireView().findViewById<AppCompatTextView>(R.id.txt_set_ava_text).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.set_your_avail_status)))
        requireView().findViewById<AppCompatButton>(R.id.btn_my_service_req).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.my_service_req)))

        when (userIsAvaiable) {
            "0" -> {
                status = "1"
                requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.gray_circle)
                requireView().findViewById<AppCompatTextView>(R.id.txt_avaiable_status).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.not_available)))
                requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.available)))
            }
            "1" -> {
                status = "0"
                requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.green_circle_64)
                requireView().findViewById<AppCompatTextView>(R.id.txt_avaiable_status).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.available)))
                requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.not_available)))
            }
            "2" -> {
                status = "1"
                requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable).setImageResource(R.drawable.red_circle)
                requireView().findViewById<AppCompatTextView>(R.id.txt_avaiable_status).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.Busy)))
                requireView().findViewById<AppCompatButton>(R.id.btn_set_avaibility).setText(KneebuUtils.getString(activity as DrawerActivity, getString(R.string.available)))
            }
        }
    }

    /**
     * Matches the message against two resource strings. A user-model change repaints the profile
     * image and availability; a language change rewrites the toolbar title and the availability
     * texts. Other messages are ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_after_change_user_model)) {
            initViews()
        }
        else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).setText(KneebuUtils.getString(requireActivity(), getString(R.string.home)))
            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            checkAvaiablity(user.is_available)
        }
    }

    /**
     * Unregistering with the view pairs with the register call in onCreateView, and a recreated
     * view registers again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Non-cancelable dialog with one OK button, whose action depends on callingFrom.
     */
    private fun showSuccessDialog(message: String, callingFrom: String) {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        // Country mismatch: OK sets is_log_off and starts SignInActivity with NEW_TASK and
        // CLEAR_TASK, so the current task, this screen included, is cleared.
        if (callingFrom == "checkCurrentCountryLogic")
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(), getString(R.string.ok)), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    alertDialog.dismiss()
                    KneebuProviderApplication.pref.edit().putBoolean("is_log_off", true).apply()
                    startActivity(
                            Intent(context, SignInActivity::class.java)
                                    .putExtra("activity", "home_activity")
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                }
            })
        else
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(), getString(R.string.ok)), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    alertDialog.dismiss()
                    KneebuProviderApplication.pref.edit().putBoolean("check_user_via_signup", false).apply()
                    KneebuProviderApplication.pref.edit().putBoolean("show_bg_check_msg_dialog", false).apply()
                }
            })
        alertDialog.show()
        val window = alertDialog.window
        // Width is 90 percent of the screen, so 1080 px becomes 972 px; the height wraps the
        // content.
        window!!.setLayout(
            (KneebuUtils.getScreenWidth(requireActivity()) * 0.9f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun locationDetails(): Observable<CheckLocationModel> {
        return APIServices().getApiInterface().checkLocationDetails()
    }

    /**
     * Granted leads to a fresh client connection, denied shows a toast and asks again, and
     * permanently declined shows a dialog whose buttons either open app details or ask again.
     */
    private fun checkPermission() { //Check location permission given or not
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                // Disconnecting first makes the following connect start a new connection, so
                // onConnected runs again and a new fix is read even if the client was already
                // connected.
                if (mGoogleApiClient.isConnected) {
                    mGoogleApiClient.disconnect()
                }
                mGoogleApiClient.connect()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) { //Permission Denied
                Toast.makeText(context, "Permission Denied", Toast.LENGTH_LONG).show()
                // Denial asks again at once, so the prompt repeats until the permission is granted
                // or permanently declined.
                checkPermission()
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: MutableList<String>) { //When permission permanent denied
                permissionDialog = PermissionDialog(context, onOkClickListener, onCancelClickListener, "Location Permission denied", getString(R.string.app_name))
            }
        }, "Please enable location permission", MY_PERMISSIONS_REQUEST_LOCATION, Manifest.permission_group.LOCATION)
    }

    /**
     * Cancel on the permanent-decline dialog restarts the permission request.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        checkPermission()
    }

    /**
     * OK closes the dialog and passes the activity to KneebuUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(activity)
    }

    /**
     * Handles results for the location request code that reach the fragment directly. Only the
     * first grant result is checked, and a denial asks again through checkPermission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Disconnecting if connected
                    if (mGoogleApiClient.isConnected) {
                        mGoogleApiClient.disconnect()
                    }
                    mGoogleApiClient.connect() //initializing connection
                } else {
                    checkPermission()
                }
                return
            }
        }
    }

    /**
     * Returns without a fix when neither fine nor coarse location is granted. Otherwise it reads
     * the last known location, and a null result, meaning no recent fix, does nothing.
     */
    override fun onConnected(p0: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mFusedLocationClient.lastLocation.addOnSuccessListener(requireActivity(), object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                if (location != null) {
                    mLocation = location
                    // Geocoding runs inside the success callback, on the activity's main thread.
                    getCurrentAddressDetails(location.latitude, location.longitude)
                }
            }
        })
    }

    /**
     * The client is built in onViewCreated; mLocation holds the last fix received in onConnected.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var mLocation: Location

    /**
     * Last geocoded values, filled by getCurrentAddressDetails.
     */
    private var currencyCode = ""
    private var currencySymbol = ""
    private var state = ""
    private var country = ""
    private var u_country_code = ""

    /**
     * Reconnects right away after a suspension.
     */
    override fun onConnectionSuspended(p0: Int) {
        mGoogleApiClient.connect()
    }

    /**
     * Failure is only logged, and no location work happens until a later connect.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        val errorMesage = connectionResult.errorMessage
        Log.d("Error occurred : ", errorMesage ?: "")
    }

    /**
     * Turns coordinates into country, state and currency using the device locale, asking the
     * geocoder for at most one address. The values are uploaded only when
     * callingFromLocationDetailsApi is set. Every fix, uploaded or not, compares the geocoded
     * country code with the stored address.
     */
    private fun getCurrentAddressDetails(latitute: Double, longitute: Double) {
        val geocoder: Geocoder = Geocoder(context, Locale.getDefault())

        try {
            val addresses: List<Address>? = geocoder.getFromLocation(latitute, longitute, 1)//1 num = no of max. results to return

            if (addresses != null && addresses.isNotEmpty()) {
                Log.d("Address is ", addresses[0].countryName)

                country = addresses[0].countryName
                u_country_code = addresses[0].countryCode
                // The currency comes from a locale that has only a country set. Example: country
                // code DE gives currency code EUR, while the symbol depends on the default locale.
                currencyCode = Currency.getInstance(Locale("", addresses[0].countryCode)).currencyCode.toString()
                currencySymbol = Currency.getInstance(Locale("", addresses[0].countryCode)).symbol.toString()
                //adminArea = state
                state = addresses[0].adminArea

                if (callingFromLocationDetailsApi) {
                    updateLocationData(currencyCode, currencySymbol, state, country, u_country_code)
                    // Cleared after the first upload, so later fixes do not upload again.
                    callingFromLocationDetailsApi = false
                }
                // Example: a stored u_country_code of US and a fix geocoded to CA show
                // your_country_is_diff, and OK on that dialog signs the user out.
                if (KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref).spaddress.u_country_code != addresses[0].countryCode) {
                    showSuccessDialog(getString(R.string.your_country_is_diff), "checkCurrentCountryLogic")
                }

            }

        } catch (e: IOException) {
        }
    }

    /**
     * Asks the server whether location data is already stored. A false flag arms
     * callingFromLocationDetailsApi and starts the permission flow; a true flag only records
     * check_location_data_exist.
     */
    private fun getLocationDetails() {
        when {
            Connectivity.isConnected(activity) -> {
                locationDetails()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<CheckLocationModel> {
                        @Throws(Exception::class)
                        override fun accept(checkLocationModel: CheckLocationModel?) {
                            if (!this@HomeFragment.isAdded) return
                            if (checkLocationModel != null) {
                                if (checkLocationModel.status == AppConstants.SUCCESS) {
                                    if (!checkLocationModel.data.flag) {
                                        callingFromLocationDetailsApi = true
                                        checkPermission()
                                    } else {
                                        KneebuProviderApplication.pref.edit().putBoolean("check_location_data_exist", true).apply()
                                    }
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(checkLocationModel.message, activity)
                                }
                            }
                        }
                    }, object : Consumer<Throwable> {
                        @Throws(Exception::class)
                        override fun accept(e: Throwable?) {
                            if (!this@HomeFragment.isAdded) return
                            Log.e("error", e.toString())
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                        }
                    })
            }

            else -> KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Uploads the geocoded values; on success it records check_location_data_exist, the same flag
     * getLocationDetails sets when the server already has data.
     */
    private fun updateLocationData(currencyCode: String, currencySymbol: String, state: String, country: String, u_country_code: String) {
        when {
            Connectivity.isConnected(activity) -> {
                addLocationData(currencyCode, currencySymbol, state, country, u_country_code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<CommonModel> {
                        @Throws(Exception::class)
                        override fun accept(commonModel: CommonModel?) {
                            if (!this@HomeFragment.isAdded) return
                            if (commonModel != null) {
                                if (commonModel.status == AppConstants.SUCCESS) {
                                    KneebuProviderApplication.pref.edit().putBoolean("check_location_data_exist", true).apply()
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(commonModel.message, activity)
                                }
                            }
                        }
                    }, object : Consumer<Throwable> {
                        @Throws(Exception::class)
                        override fun accept(e: Throwable?) {
                            if (!this@HomeFragment.isAdded) return
                            Log.e("error", e.toString())
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                        }
                    })
            }

            else -> KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Sends the five values as a string map under the keys the server expects.
     */
    private fun addLocationData(currencyCode: String, currencySymbol: String, state: String, country: String, u_country_code: String): Observable<CommonModel> {
        val params: MutableMap<String, String> = HashMap()
        params["currency_code"] = currencyCode
        params["currency_symbol"] = currencySymbol
        params["state"] = state
        params["country"] = country
        params["u_country_code"] = u_country_code
        return APIServices().getApiInterface().updateLocationDetails(params)
    }


}
