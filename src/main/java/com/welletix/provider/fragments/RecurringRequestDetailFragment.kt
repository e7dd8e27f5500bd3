/*
 * Shows one recurring service request to the provider and drives starting or rejecting it. The
 * request arrives as a PendingList serialised with Gson under the "sendUpcomingDetails" argument,
 * and initViews fills the screen and sets the start button from its task_status. Starting writes a
 * Firebase server timestamp, reads it back in currentTimeStampValueEventListner and sends it to
 * the backend through doUpdateRequest. While the customer has not yet confirmed,
 * requestIdValueEventListner watches the request node and switches the buttons or opens
 * InProgressServiceFragment. The "Movers" category first passes location permission and
 * location-service checks, while the GoogleApiClient connected in onStart records the first
 * location fix.
 */
package com.welletix.provider.fragments

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.models.AutoStartStatusModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.PendingList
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
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Implements the Google API connection callbacks and the fused LocationListener itself, so the
 * client built in onViewCreated and the location request in startLocationUpdates both report back
 * to this instance.
 */
class RecurringRequestDetailFragment : Fragment(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built in onViewCreated, which the fragment lifecycle runs before onStart, so it already
     * exists when onStart calls connect.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    private var mLocationRequest: LocationRequest? = null
    /**
     * Both intervals are 30 * 1000 = 30000 ms, so location updates are requested every 30 s and
     * are not delivered faster than that.
     */
    private val UPDATE_INTERVAL = (30 * 1000).toLong()  /* 30 secs */
    private val FASTEST_INTERVAL: Long = 30 * 1000 /* 30 sec */
    /**
     * Assigned only in the permission-denied callbacks of checkPermission, and onOkClickListener
     * dismisses it, so that listener relies on one of those callbacks having run first.
     */
    lateinit var permissionDialog: PermissionDialog

    /**
     * Both coordinates being 0.0 means no fix has been recorded yet; onConnected and
     * onLocationChanged store a location only while both are still 0.0, so only the first fix is
     * kept.
     */
    private var userLatitude = 0.0
    private var userLongitude = 0.0
    private lateinit var userLocation: LatLng
    private var mLocationManager: LocationManager? = null
    private lateinit var mLocation: Location
    private lateinit var userListData: PendingList

    /**
     * Copied from userListData.request_id in onViewCreated and used as the key for every Firebase
     * node and backend call here; onPause and onDestroyView also use it to detach the status
     * listener.
     */
    var requestId: Int = 0
    /**
     * Shared by the direct start tap and the permission path, and updated on every tap, including
     * ignored ones. Taps at 0, 600 and 1200 ms send only the first, because 1200 is measured from
     * 600 (600 < 1000), not from 0.
     */
    var mLastClickTime: Long = 0
    /**
     * Holds the server time read back from Firebase. It stays 0 when this fragment never did that
     * read, and inProgress then keeps the request's own starttime.
     */
    internal var currentServerTimestamp: Long = 0

    /**
     * Set by doValueEventForTimer. onPause always detaches the status listener, so onResume
     * re-attaches it only when this flag shows it had been started.
     */
    private var isReqIdListenerStarted = false

    /**
     * Registers on the bus here and unregisters in onDestroyView, so the message handler receives
     * events only while the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_recurring_request_detail, container, false)
    }

    override fun onStart() {
        super.onStart()
        mGoogleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        // Disconnects only an already connected client; onStart reconnects it the next time the
        // fragment becomes visible.
        if (mGoogleApiClient.isConnected) {
            mGoogleApiClient.disconnect()
        }
    }

    /**
     * The order matters: labels are set first, the client is built before onStart connects it, and
     * the "sendUpcomingDetails" argument must hold a PendingList JSON for requestId and initViews
     * to work.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(),getString(R.string.customer_details))

        setViews()
        mGoogleApiClient = GoogleApiClient.Builder(requireContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val bundle = arguments
        val gson = Gson()

        // The same key inProgress uses when it passes the updated request on to
        // InProgressServiceFragment.
        val jsonUp = bundle?.getString("sendUpcomingDetails")

        val userDetails = gson.fromJson(jsonUp, PendingList::class.java)
        userListData = userDetails
        requestId = userListData.request_id
        initViews(userListData)

        // Adds the chat screen on top of this one in frameContainer rather than replacing it, with
        // a back stack entry so Back returns here. The customer's user_id is passed as
        // "customer_id".
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val fragment: Fragment = ChatFragment()
                var args = Bundle()
                args.putInt("customer_id", userDetails.user_id)
                fragment.arguments = args
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, fragment)?.commit()
            }
        })
        requireView().findViewById<AppCompatButton>(R.id.tv_start_service).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only an exact "Movers" category goes through the location permission and
                // location checks, after the "moversCategory" flag is stored in preferences; other
                // categories start right away.
                if(userDetails!!.category_name == "Movers") {
                    KneebuProviderApplication.pref.edit().putBoolean("moversCategory", true).apply()
                    checkPermission()
                }else {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                        // Writes the server-side timestamp placeholder to the request's timestamp
                        // node, and once the write completes reads it back once. The start time
                        // then comes from the Firebase server clock rather than the device clock.
                        // The read runs whether or not databaseError is set.
                        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object : DatabaseReference.CompletionListener {
                            override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                                FirebaseHelper.getCurrentTimeStamp(requestId).addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                            }
                        })
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                }
            }
        })
        requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Rejection uses the same backend endpoint as acceptance, with the action
                // "rejected".
                doUpdateRejectRequest(requestId, "rejected", userListData)
            }

        })
    }

    /**
     * Sends the provider's decision to the backend and handles the reply on the main thread. On
     * SUCCESS it posts a refresh event, and for "rejected" it also deletes the Firebase request
     * node and goes back. On REQ_NOT_FOUND_STATUS it refreshes the pending list and shows the
     * cancelled-by-user message, and on any other status it shows the server message.
     */
    private fun doUpdateRejectRequest(requested_id: Int, action_status: String, userData: PendingList) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            updateRejectRequest(requested_id, action_status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    // A null reply leaves everything as it is.
                    if (commonModel != null) {
                        when (commonModel.status) {
                            AppConstants.SUCCESS -> {
                                KneebuUtils.dismissProgressDialog()
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refesh_reject_recurring)))
                                if (action_status == "rejected") {
                                    FirebaseHelper.deleteRequestNode(requested_id)
                                    activity?.onBackPressed()
                                }
                            }
                            AppConstants.REQ_NOT_FOUND_STATUS -> {
                                KneebuUtils.dismissProgressDialog()
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_pending)))
                                KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.cancel_by_user)), activity)
                            }
                            else -> {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(commonModel.message, activity)
                            }

                        }
                    }
                }, { throwable ->
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    }
                })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Calls the acceptUserReq endpoint with action_status as the action, on a new APIServices
     * instance each time.
     */
    private fun updateRejectRequest(requested_id: Int, action_status: String): Observable<CommonModel> {
        return APIServices().apiInterface.acceptUserReq(requested_id, action_status)
    }

    /**
     * Sets the static labels through KneebuUtils.getString. The message handler calls it again on
     * a language refresh, so only these texts are re-rendered; texts set in initViews and the
     * status listener are not.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(),getString(R.string.customer_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail_title).text = KneebuUtils.getString(requireActivity(),getString(R.string.service_req_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_cat_title).text= KneebuUtils.getString(requireActivity(),getString(R.string.category))
        requireView().findViewById<AppCompatTextView>(R.id.txt_date_title).text= KneebuUtils.getString(requireActivity(),getString(R.string.date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_time_title).text= KneebuUtils.getString(requireActivity(),getString(R.string.time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).text = KneebuUtils.getString(requireActivity(),getString(R.string.lets_start_service))
        requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).text = KneebuUtils.getString(requireActivity(),getString(R.string.reject_service))
    }

    /**
     * Fills in the customer and request fields. datetime and starttime are parsed with toLong, so
     * a non-numeric value throws NumberFormatException. The three task_status checks are
     * independent; any other status keeps the layout's default button state and attaches no
     * listener.
     */
    private fun initViews(userData: PendingList) {
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, userData.first_name, userData.last_name);
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_user_image).setImageURI(userData.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_email).text = userData.email
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_service).text = userData.category_name
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_date).text = KneebuUtils.getDateFromTimestamp(userData.datetime.toLong())
        // An empty starttime means no start was recorded, so the scheduled datetime's time is
        // shown; otherwise the recorded start is shown as "hh:mm a".
        if (userData.starttime == "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_user_time).text = KneebuUtils.getTimeFromTimestamp(userData.datetime.toLong())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_user_time).text = KneebuUtils.getDateTimeFirebase(userData.starttime.toLong(), "hh:mm a")
        }
        if (userData.task_status == "not_started") {
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = true
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text= KneebuUtils.getString(requireActivity(),getString(R.string.start_service))
            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.VISIBLE

        }
        // A start was sent but the customer has not confirmed, so the button is locked in a
        // waiting state and the Firebase status listener is attached to pick up the answer.
        if (userData.task_status == "started_not_accepted") {
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = false

            requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text=KneebuUtils.getString(requireActivity(),getString(R.string.waiting_for_confirmation))
            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.GONE
            doValueEventForTimer(requestId)
        }
        // The customer rejected the last start, so the screen returns to the same ready-to-start
        // layout as "not_started".
        if (userData.task_status == "started_rejected") {
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = true
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text=KneebuUtils.getString(requireActivity(),getString(R.string.start_service))
            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.VISIBLE
        }
        // Opens the dialer with the number filled in but does not place a call. The plus string
        // resource is added in front of country_code only when country_code does not already
        // contain it; for example, country_code "1" becomes plus + "1" + phone. An empty phone
        // does nothing.
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (userData.phone != "") {
                    try {
                        val intent = Intent(Intent.ACTION_DIAL)
                        if (userData.country_code.contains(getString(R.string.plus)))
                            intent.data = Uri.parse("tel:" + userData.country_code + userData.phone)
                        else
                            intent.data = Uri.parse("tel:" + getString(R.string.plus) + userData.country_code + userData.phone)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }

                }
            }
        })
    }

    /**
     * Sends the "start" action with the server timestamp read back from Firebase. On SUCCESS it
     * locks the start button, hides reject, shows the start time and posts a recurring-list
     * refresh before branching on the returned task_status. STATUS_CODE_101 shows the server
     * message in a dialog, and any other status shows it as a snackbar.
     */
    internal fun doUpdateRequest(requested_id: Int, currentServerTimestamp: Long) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            updateRequest(requested_id, "start",currentServerTimestamp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ autoStartStatusModel ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    if (activity != null && autoStartStatusModel != null) {
                        if (autoStartStatusModel.status == AppConstants.SUCCESS) {
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = false
                            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_user_time).text = KneebuUtils.getDateTimeFirebase(currentServerTimestamp, "hh:mm a")

                            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_recurring_list)))
                            // Only an "in progress" reply creates a fresh request node and moves
                            // on. For any other task status on a 200 reply, the status listener
                            // detached before the call is attached again to wait for the customer.
                            if (autoStartStatusModel.data.task_status == getString(R.string.in_progress)) {
                                KneebuUtils.dismissProgressDialog()
                                val reqModel = FirebaseRequestModel()
                                FirebaseHelper.addRequestModel(requested_id, reqModel)
                                inProgress()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                doValueEventForTimer(requested_id)
                            }
                        } else if (autoStartStatusModel.status == AppConstants.STATUS_CODE_101) {
                            KneebuUtils.dismissProgressDialog()
                            // Made non-cancelable, so only the OK button closes it; that button
                            // also dismisses the progress dialog a second time.
                            androidx.appcompat.app.AlertDialog.Builder(context as DrawerActivity, R.style.AlertDialogStyle).create().apply {
                                setTitle(getString(R.string.app_name))
                                setMessage(autoStartStatusModel.message)
                                setCancelable(false)
                                setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(),getString(R.string.ok)), object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        KneebuUtils.dismissProgressDialog()
                                    }

                                })
                                show()
                            }
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(autoStartStatusModel.message, activity)
                        }
                    }

                }, { throwable ->
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    }
                })
        } else if (activity != null) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Calls the recurring-request task status endpoint with the action and the start time in
     * server milliseconds.
     */
    private fun updateRequest(requested_id: Int, action: String, currentServerTimestamp: Long): Observable<AutoStartStatusModel> {
        return APIServices().apiInterface.updateTaskStatusForRecurringReq(requested_id, action, currentServerTimestamp)
    }

    /**
     * One-shot reader for the timestamp node written just before. ServerValue.TIMESTAMP resolves
     * to epoch milliseconds, which Firebase returns as a Long, hence the cast. The status listener
     * is detached first so node changes during the backend call cannot flip the buttons. A
     * cancelled read does nothing, so no start request is sent.
     */
    internal val currentTimeStampValueEventListner: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.exists() && snapshot.value !== null) {
                currentServerTimestamp = snapshot.getValue() as Long
                Log.d("startTime", currentServerTimestamp.toString())
                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                doUpdateRequest(requestId, currentServerTimestamp)
            }
        }

        override fun onCancelled(error: DatabaseError) {

        }
    }

    /**
     * Live listener on the request node while a start waits for the customer. status -2 restores
     * the ready-to-start layout, -1 shows the waiting state, and 0 means accepted, which refreshes
     * the upcoming list and opens the in-progress screen. Other status values, and nodes without a
     * status child, are ignored.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {

        }

        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.exists()) {
                if (snapshot.value !== null) {
                    val data = snapshot.getValue(FirebaseRequestModel::class.java)
                    // hasChild is checked as well as data being non-null, so a node that exists
                    // but has no status field changes nothing.
                    if (snapshot.hasChild("status") && data != null) {
                        if (data.status == -2) {
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = true
                            requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text= KneebuUtils.getString(requireActivity(),getString(R.string.start_service))
                            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.VISIBLE

                        } else if (data.status == -1) {
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = false

                            requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.GONE
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
                            requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text=KneebuUtils.getString(requireActivity(),getString(R.string.waiting_for_confirmation))
                            requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.GONE

                        } else if (data.status == 0) {
                            // Posted without a progress dialog, since the switch to the
                            // in-progress screen follows right away.
                            GlobalBus.getBus().post(Events.FragmentActivityMessageWithOutProgress(getString(R.string.refresh_upcoming_List), false))

                            inProgress()
                        }
                    }
                }
            } else {
                Log.e("deletednode", "deleted or not exist")
                requireView().findViewById<AppCompatButton>(R.id.tv_start_service).isEnabled = true
                requireView().findViewById<AppCompatTextView>(R.id.txt_start_msg).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.tv_start_service).background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
                requireView().findViewById<AppCompatButton>(R.id.tv_start_service).text= KneebuUtils.getString(requireActivity(),getString(R.string.start_service))

                requireView().findViewById<AppCompatButton>(R.id.tv_reject_request).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces this screen with the in-progress screen, passing the request with status set to the
     * in_progress string. It returns early when detached, because getString needs a context.
     * popBackStack and the add transaction are both queued and run in that order, so the top back
     * stack entry is popped before the new screen is added as its own entry.
     */
    internal fun inProgress() {
        if (!isAdded) {
            return
        }
        val inProgressServiceFragment: Fragment = InProgressServiceFragment()
        val bundle = Bundle()
        userListData.status = getString(R.string.in_progress)

        // The in-progress screen's start time is the server timestamp captured by
        // currentTimeStampValueEventListner. Without that read (the screen was reopened while
        // waiting for confirmation), the start time the server gave the request is kept.
        if (currentServerTimestamp != 0L) userListData.starttime = currentServerTimestamp.toString()
        Log.d("Upcoming req Detail", currentServerTimestamp.toString())
        bundle.putString("sendUpcomingDetails", Gson().toJson(userListData))
        inProgressServiceFragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, inProgressServiceFragment)?.addToBackStack(null)?.commit()
    }

    /**
     * Pairs with the bus registration in onCreateView, and also detaches the status listener,
     * since its callbacks call requireView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Detaches the status listener so no UI updates happen while the fragment is paused; onResume
     * re-attaches it when isReqIdListenerStarted is set.
     */
    override fun onPause() {
        super.onPause()
        Log.d("UpcomingRequestDetail", "OnPause")
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        if (isReqIdListenerStarted) {
            doValueEventForTimer(requestId)
        }
    }

    /**
     * Removes the listener before adding it so the same listener object is never registered twice
     * on the node. Firebase calls a new value listener once with the current data, so re-attaching
     * in onResume also brings the buttons up to date.
     */
    private fun doValueEventForTimer(requestId: Int) {
        isReqIdListenerStarted = true

        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
    }

    /**
     * Requests the location permission group with request code 111. Once it is granted, location
     * services must be enabled and the client connected before the throttled timestamp write runs,
     * the same write as in the direct start path. The client is then disconnected and connected
     * again; if it was not connected, it is only connected, and the user must tap start again.
     */
    internal fun checkPermission() {

        val permissionCallbacks = object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                if (checkLocation()) {
                    if (mGoogleApiClient.isConnected()) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object : DatabaseReference.CompletionListener {
                                override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                                    FirebaseHelper.getCurrentTimeStamp(requestId).addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                                }
                            })
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        mGoogleApiClient.disconnect()
                    }
                    mGoogleApiClient.connect()
                }
            }

            // Both denial callbacks build the same PermissionDialog; its OK opens the app's
            // settings page and its cancel runs checkPermission again.
            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(activity, onOkClickListener, onCancelClickListener, KneebuUtils.getString(requireActivity(),resources.getString(R.string.msg_permanent_denied_location)), resources.getString(R.string.app_name))
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(activity, onOkClickListener, onCancelClickListener, KneebuUtils.getString(requireActivity(),resources.getString(R.string.msg_permanent_denied_location)), resources.getString(R.string.app_name))
            }
        }

        EasyPermissions.requestPermissions(this, permissionCallbacks,  KneebuUtils.getString(requireActivity(),resources.getString(R.string.msg_allow_location)), 111, Manifest.permission_group.LOCATION)
    }


    /**
     * Shows the enable-location alert when neither provider is on, then checks again, so it
     * returns true only if location was enabled in between. Nothing resumes the start after the
     * user returns from settings.
     */
    internal fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    /**
     * Cancelling the permission dialog asks for the permission again rather than leaving the flow.
     */
    internal var onCancelClickListener = DialogInterface.OnClickListener { di, i -> checkPermission() }

    internal var onOkClickListener = DialogInterface.OnClickListener { di, i ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(activity)
    }

    /**
     * Either the GPS or the network provider being enabled counts as location enabled. The manager
     * is fetched again on each call.
     */
    private fun isLocationEnabled(): Boolean {
        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The positive button opens the system location settings; Cancel only closes the dialog.
     */
    private fun showAlert() {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        dialog.setTitle("Enable Location")
            .setMessage(KneebuUtils.getString(requireActivity(),getString(R.string.location_msg)))
            .setPositiveButton("Location Settings", DialogInterface.OnClickListener { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { _, _ -> })
        dialog.show()
    }

    /**
     * Does nothing without fine or coarse location permission. Otherwise it starts periodic
     * updates and reads the last known location once, storing it only if no fix has been recorded
     * yet. A null last location leaves the coordinates at 0.0 for onLocationChanged to fill.
     */
    override fun onConnected(p0: Bundle?) {

        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return
        }

        startLocationUpdates()

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        fusedLocationProviderClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(mLastLocation: Location?) {
                if (mLastLocation != null) {

                    mLocation = mLastLocation
                    if (userLatitude == 0.0 && userLongitude == 0.0) {
                        userLatitude = mLocation.latitude
                        userLongitude = mLocation.longitude
                        userLocation = LatLng(userLatitude, userLongitude)
                        showCurrentAddress()
                    }
                }
            }
        })
    }

    /**
     * Used only until the first fix. A null location leaves both coordinates at 0.0, so the next
     * non-null update is still treated as the first.
     */
    override fun onLocationChanged(location: Location?) {
        if (userLatitude == 0.0 && userLongitude == 0.0) {

            if (location != null) {
                userLatitude = location.latitude;
                userLongitude = location.longitude;
            }
            userLocation = LatLng(userLatitude, userLongitude)

            showCurrentAddress()
        }
    }

    /**
     * Only the error code is logged; the client is not reconnected here, but the next onStart
     * connects it again.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

        Log.i("UpComingReqFragment", "Connection failed. Error: " + connectionResult.getErrorCode().toString())
    }

    /**
     * Reconnects immediately, and onConnected then restarts the location updates.
     */
    override fun onConnectionSuspended(p0: Int) {
        Log.i("UpComingReqFragment", "Connection Suspended")
        mGoogleApiClient.connect()

    }

    /**
     * Requests high-accuracy updates delivered to this fragment through the connected client,
     * every 30 s. The permission check is repeated because the request needs fine or coarse
     * location permission.
     */
    private fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)

        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient, mLocationRequest, this)
    }


    /**
     * Reverse-geocodes the recorded coordinates to at most one address, and only when the device
     * is online; otherwise it shows the network error snackbar. Geocoder failures, such as an
     * IOException when the lookup service is unavailable, are logged and otherwise ignored.
     */
    private fun showCurrentAddress() {


        if (Connectivity.isConnected(requireContext())) {
            val geocoder: Geocoder
            val addresses: List<Address>
            geocoder = Geocoder(requireContext(), Locale.getDefault())

            try {


                addresses = geocoder.getFromLocation(userLatitude, userLongitude, 1) // 1 num of possible location return


                if (addresses.size > 0) {
                    val address = addresses[0].getAddressLine(0)

                }

            } catch (e: Exception) {
                Log.e("exception", e.toString())
            }


        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity);
        }
    }

    /**
     * Uses greenrobot EventBus's default delivery on the posting thread, and setViews touches
     * views, so refresh_language must be posted from the main thread. Other messages are ignored.
     */
    @Subscribe
    fun message(message: Events.FragmentActivityMessage) {
        if (message.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }


}
