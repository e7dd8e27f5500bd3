/*
 * Shows one upcoming service request, passed in as JSON, and lets the provider start or reject it.
 * Starting writes a Firebase server timestamp under the request, reads it back once and sends it
 * to the task-status API. The reply either moves straight to InProgressServiceFragment or leaves
 * the screen waiting, while a live Firebase listener on the request node switches the buttons or
 * moves on when the status changes. Rejecting calls the accept/reject API and deletes the Firebase
 * node. A GoogleApiClient, built in onViewCreated and connected in onStart, feeds the first
 * location fix into a reverse geocode, and Movers requests must pass location permission and
 * settings checks before starting.
 */
package com.welletix.provider.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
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

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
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

import kotlinx.android.synthetic.main.fragment_upcoming_request_detail.*
import kotlinx.android.synthetic.main.fragment_upcoming_request_detail.view.*

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the Google API client's connection and failure callback and as the fused-location
 * listener, so the client built in onViewCreated reports back to this fragment.
 */
class UpcomingRequestDetailFragment  : Fragment(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
    /**
     * Elapsed-realtime of the last start tap. Both the direct start path and the
     * permission-granted path share it, and a start is only sent when at least 1000 ms have passed
     * since it.
     */
    private var mLastClickTime: Long = 0
    var requestId:Int=0
    /**
     * Server time read back from Firebase just before the start request. It stays 0 until
     * currentTimeStampValueEventListner fills it.
     */
    var currentServerTimestamp :Long = 0
    /**
     * Set once doValueEventForTimer has attached the request listener, so onResume knows to
     * reattach it after onPause removed it.
     */
    private var isReqIdListenerStarted: Boolean = false
    lateinit var mGoogleApiClient: GoogleApiClient
    lateinit var permissionDialog: PermissionDialog
    /**
     * Both at 0.0 means no fix yet. The first fix from onConnected or onLocationChanged fills
     * them, and later fixes are ignored.
     */
    private var userLatitude: Double=0.0
    private var userLongitude: Double=0.0
    /**
     * The request parsed from the arguments. inProgress edits it and serializes it again for the
     * next screen.
     */
    private lateinit var userListData : PendingList


    private lateinit var mLocation: Location
    private lateinit var mLocationManager: LocationManager
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var userLocation : LatLng
    /**
     * 30 * 1000 = 30000 ms between location updates.
     */
    private val UPDATE_INTERVAL = (30 * 1000).toLong()

    /* A fast interval ceiling*/
    private val FASTEST_INTERVAL: Long =  1000 * 30


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here and unregistered in onDestroyView, so message() only receives events
        // while the view exists.
        GlobalBus.bus?.register(this)
        return inflater.inflate(R.layout.fragment_upcoming_request_detail, container, false)
    }

    override fun onStart() {
        super.onStart()
        // mGoogleApiClient is lateinit and assigned in onViewCreated, which runs before onStart.
        // Connecting leads to onConnected, which starts location updates.
        mGoogleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        // Disconnects only when connected, since the permission path can itself disconnect and
        // reconnect the client.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.toolbar_title.text = KneebuUtils.getString(requireActivity(), getString(R.string.customer_details))
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // setViews uses synthetic view properties, so it must run after the view exists, as it
        // does here.
        setViews()

        mGoogleApiClient = GoogleApiClient.Builder(requireContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()

        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The caller passes the request as a JSON string under sendUpcomingDetails. inProgress
        // passes the updated copy on under the same key.
        var userDetails  = Gson().fromJson(arguments?.getString("sendUpcomingDetails"), PendingList::class.java)
        userListData = userDetails
        requestId = userDetails.request_id
        initViews(userDetails)
        // Opens ChatFragment for this customer, added on top of the current fragment with a
        // back-stack entry.
        view.iv_chat.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val fragment = ChatFragment()
                val args = Bundle()
                args.putInt("customer_id", userDetails.user_id)
                fragment.arguments = args
                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.addToBackStack(null)
                transaction?.add(R.id.frameContainer, fragment)?.commit()
            }
        })
        view.tv_start_service.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // Movers requests record the flag in the application preferences and must pass the
                // location permission and settings checks first. checkPermission then performs the
                // same timestamp write as the branch below.
                if(userDetails.category_name.equals("Movers"))
                {
                    KneebuProviderApplication.pref.edit().putBoolean("moversCategory",true).apply()
                    checkPermission()
                } else {
                    // Taps within 1000 ms of the previous tap do nothing, and mLastClickTime is
                    // updated either way. Taps at 0, 600 and 1300 ms send only once, because 600
                    // and 1300 each come less than 1000 ms after the tap before them.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    } else {
                        // Writes Firebase's server-time placeholder under the request and, once
                        // the write completes, reads the stored value once;
                        // currentTimeStampValueEventListner then sends the start. The read runs
                        // whatever error the completion reports.
                        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object : DatabaseReference.CompletionListener {
                                override fun onComplete(error: DatabaseError?, refrence: DatabaseReference) {
                                    FirebaseHelper.getCurrentTimeStamp(requestId).addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                                }
                            })
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                }
            }
        })

        view.tv_reject_request.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Reject uses the request id and request data parsed from the arguments.
                doUpdateRejectRequest(requestId, "rejected", userListData)
            }
        })
    }

    /**
     * Sends the rejection and, on success, posts a list refresh, deletes the request's Firebase
     * node and leaves the screen. A request-not-found status refreshes the pending list and tells
     * the provider that the customer cancelled. Any other status shows the server's message.
     */
    private fun doUpdateRejectRequest(requestedId : Int , actionStatus: String, userData: PendingList) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

            // The call runs on the io scheduler and its result is handled on the main thread. The
            // isAdded check drops results that arrive after detachment, since getString and
            // requireActivity need an attached fragment.
            updateRejectRequest(requestedId, actionStatus).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded) return@subscribe

                    if (commonModel != null) {
                        if (commonModel.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            var message = Events.FragmentActivityMessage(getString(R.string.refresh_after_accept_req))
                            GlobalBus.bus?.post(message)
                            // Only a rejected action removes the node and goes back. In this class
                            // the method is only called with rejected.
                            if(actionStatus == "rejected")
                            {
                                FirebaseHelper.deleteRequestNode(requestedId)
                                activity?.onBackPressed()
                            }
                        } else if (commonModel.status == AppConstants.REQ_NOT_FOUND_STATUS) {
                            KneebuUtils.dismissProgressDialog()
                            var message = Events.FragmentActivityMessage(getString(R.string.refresh_pending))
                            GlobalBus.bus?.post(message)
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(),getString(R.string.cancel_by_user)), activity)
                        }
                        else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                },
                    { throwable ->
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
     * Both accept and reject go through acceptUserReq, and the status string picks the action.
     */
    private fun updateRejectRequest(requestedId : Int,actionStatus : String) : Observable<CommonModel>
    {
        return APIServices().apiInterface.acceptUserReq(requestedId,actionStatus)


    }
    /**
     * Sets the static labels through KneebuUtils.getString. message() runs it again when the
     * language changes.
     */
    private fun setViews() {

        toolbar_title.text = KneebuUtils.getString(requireActivity(), getString(R.string.customer_details))
        txt_service_req_detail_title.text =  KneebuUtils.getString(requireActivity(), getString(R.string.service_req_details))
        txt_cat_title.text =  KneebuUtils.getString(requireActivity(), getString(R.string.category))
        txt_date_title.text =  KneebuUtils.getString(requireActivity(), getString(R.string.date))
        txt_time_title.text =  KneebuUtils.getString(requireActivity(), getString(R.string.time))
        txt_start_msg.text =  KneebuUtils.getString(requireActivity(), getString(R.string.lets_start_service))
        tv_reject_request.text = KneebuUtils.getString(requireActivity(), getString(R.string.reject_service))
    }
    /**
     * Fills in the customer details and sets the start and reject buttons from task_status.
     */
    private fun initViews(userData: PendingList) {
        txt_user_name.text = getString(R.string.fullname,userData.first_name,userData.last_name)
        sdv_user_image.setImageURI(userData.profile_image)
        txt_user_email.text = userData.email
        txt_req_service.text = userData.category_name
        txt_req_date.text = KneebuUtils.getDateFromTimestamp(userData.datetime.toLong())
        // Without a start time, the time shown comes from the booked datetime. Otherwise the start
        // time is formatted as hh:mm a.
        if(userData.starttime=="")
        {
            txt_user_time.text=KneebuUtils.getTimeFromTimestamp(userData.datetime.toLong())
        }
        else
        {
            txt_user_time.text = KneebuUtils.getDateTimeFirebase(userData.starttime.toLong(),"hh:mm a")
        }
        // not_started and started_rejected give the same result: an enabled start button and a
        // visible reject button. Any other status leaves the layout's defaults.
        if(userData.task_status == "not_started")
        {
            tv_start_service.isEnabled = true
            txt_start_msg.visibility =  View.VISIBLE
            tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
            tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.start_service))
            tv_reject_request.visibility =  View.VISIBLE
        }
        // started_not_accepted means a start was sent earlier and is awaiting the customer. The
        // screen therefore listens to the Firebase node to learn the answer.
        if(userData.task_status == "started_not_accepted")
        {
            tv_start_service.isEnabled = false
            txt_start_msg.visibility =  View.GONE
            tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
            tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.waiting_for_confirmation))
            tv_reject_request.visibility =  View.GONE
            doValueEventForTimer(requestId)
        }
        if(userData.task_status == "started_rejected")
        {
            tv_start_service.isEnabled = true
            txt_start_msg.visibility =  View.VISIBLE
            tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
            tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.start_service))
            tv_reject_request.visibility =  View.VISIBLE
        }
        iv_phone.setOnClickListener {
            if (userData.phone != "") {
                try {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    // The plus string is prefixed only when the country code lacks it, so it
                    // appears once, ahead of the country code and phone.
                    if (userData.country_code.contains(getString(R.string.plus))) {
                        callIntent.data = Uri.parse("tel:" + userData.country_code + userData.phone)
                    } else {
                        callIntent.data = Uri.parse("tel:" + getString(R.string.plus) + userData.country_code + userData.phone)
                    }
                    // Any exception from starting the dialer is swallowed, so with no dialer
                    // available the tap does nothing.
                    startActivity(callIntent)
                } catch (e: Exception) {
                }
            }
        }
    }
    /**
     * Sends the start with the server timestamp. On success the buttons switch to waiting and the
     * lists are told to refresh. If the reply's task_status is already in progress, a default
     * FirebaseRequestModel is written and the screen moves to InProgressServiceFragment; otherwise
     * a timestamped model is written and the node is watched. STATUS_CODE_101 shows the server
     * message in a non-cancelable dialog, and other statuses show it in a snackbar.
     */
    fun doUpdateRequest(requestedId:Int, actionStatus: String, currentServerTimestamp:Long)
    {
        if(Connectivity.isConnected(context))
        {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

            updateRequest(requestedId,actionStatus, currentServerTimestamp).subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe({ autoStartStatusModel ->
                   if (!isAdded) return@subscribe

                   if (autoStartStatusModel != null && activity != null) {
                       if (autoStartStatusModel.status == AppConstants.SUCCESS) {

                           tv_start_service.isEnabled = false
                           tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.waiting_for_confirmation))
                           tv_reject_request.visibility =  View.GONE
                           tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
                           // Shows the start time taken from the server timestamp just read, not
                           // from the device clock.
                           txt_user_time.text= KneebuUtils.getDateTimeFirebase(currentServerTimestamp,"hh:mm a")
                           var message = Events.FragmentActivityMessage(getString(R.string.refresh_after_start_service))
                           GlobalBus.bus?.post(message)
                           if(autoStartStatusModel.data.task_status == getString(R.string.in_progress))
                           {
                               KneebuUtils.dismissProgressDialog()
                               var request = FirebaseRequestModel()

                               FirebaseHelper.addRequestModel(requestedId, request)
                               inProgress()
                           }
                           else {
                               KneebuUtils.dismissProgressDialog()

                               tv_start_service.isEnabled = false
                               txt_start_msg.visibility =  View.GONE
                               tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
                               tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.waiting_for_confirmation))
                               tv_reject_request.visibility =  View.GONE

                               // The model carries the server-time placeholder, zeros and -1.
                               // doValueEventForTimer then watches the node, where a status of -1
                               // is shown as waiting.
                               var request = FirebaseRequestModel(ServerValue.TIMESTAMP, 0, 0, 0, 0L, -1)
                               FirebaseHelper.addRequestModel(requestedId, request)
                               doValueEventForTimer(requestId)
                           }
                       }
                       else if(autoStartStatusModel.status == AppConstants.STATUS_CODE_101){
                           KneebuUtils.dismissProgressDialog()
                           val alertDialog = AlertDialog.Builder(context as DrawerActivity, R.style.AlertDialogStyle).create()
                           alertDialog.setTitle(getString(R.string.app_name))
                           alertDialog.setMessage(autoStartStatusModel.message)
                           alertDialog.setCancelable(false)
                           alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(),getString(R.string.ok))) { dialog, which ->
                               alertDialog.dismiss()
                               KneebuUtils.dismissProgressDialog()
                           }
                           alertDialog.show()
                       }
                       else {
                           KneebuUtils.dismissProgressDialog()
                           KneebuUtils.showSnackBar(autoStartStatusModel.message, activity)
                       }

                   }
               },
                   { throwable ->
                       if (isAdded) {
                           KneebuUtils.dismissProgressDialog()
                           Log.e("error", throwable.toString())
                           KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                       }
                   })
        }
        else
        {
            // The offline snackbar needs an attached activity for requireActivity.
            if(activity!=null)
            {
                KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
            }
        }
    }
    /**
     * Sends the request id, status and server start time to the task-status endpoint. The reply's
     * task_status decides the branch in doUpdateRequest.
     */
    private fun updateRequest(
        requestedId: Int,
        status: String,
        currentServerTimestamp: Long
    ): Observable<AutoStartStatusModel> {
        return APIServices().apiInterface.updateTaskStatus(requestedId,status,currentServerTimestamp)
    }

    /**
     * Hands over to InProgressServiceFragment with the request marked in progress. The isAdded
     * guard matters because both doUpdateRequest and the Firebase listener can call this after
     * detachment, and getString needs an attached fragment.
     */
    fun inProgress()
    {
        if(!isAdded)return
        val fragment = InProgressServiceFragment()
        val args = Bundle()
        userListData.status = getString(R.string.in_progress)
        // currentServerTimestamp stays 0 unless a start was sent during this fragment's life; after
        // a reopen the start time the server gave the request is kept.
        if (currentServerTimestamp != 0L) userListData.starttime = currentServerTimestamp.toString()
        Log.d("Upcoming req Detail",currentServerTimestamp.toString())
        // The updated request is serialized under the same sendUpcomingDetails key this fragment
        // reads, so the next screen parses it the same way.
        args.putString("sendUpcomingDetails",Gson().toJson(userListData))
        // The top back-stack entry is popped first, and then InProgressServiceFragment is added
        // with its own entry.
        fragment.arguments = args
        (activity as DrawerActivity).supportFragmentManager.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()
    }

    /**
     * Receives the one-time read of the server timestamp and acts only on a present value. It
     * first removes the listener on the request node, so node updates don't change the screen
     * while the new start is sent. doUpdateRequest attaches it again when the start is left
     * waiting.
     */
    val currentTimeStampValueEventListner: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                // Firebase returns whole numbers as Long, so the cast holds for a server
                // timestamp.
                currentServerTimestamp = dataSnapshot.value as Long
                Log.d("startTime",currentServerTimestamp.toString())
                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                doUpdateRequest(requestId, "started_not_accepted", currentServerTimestamp)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Watches the request node while a start waits on the customer. Only a snapshot with a status
     * child that parses as FirebaseRequestModel is acted on, and status values other than -2, -1
     * and 0 change nothing.
     */
    val requestIdValueEventListner: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if(dataSnapshot.value!=null) {
                    val request: FirebaseRequestModel? = dataSnapshot.getValue(FirebaseRequestModel::class.java)
                    if (dataSnapshot.hasChild("status") && request != null) {
                        // -2 restores the same start state as not_started, so the provider can
                        // send the start again.
                        if (request.status==-2) {

                            tv_start_service.isEnabled = true
                            txt_start_msg.visibility =  View.VISIBLE
                            tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
                            tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.start_service))
                            tv_reject_request.visibility =  View.VISIBLE
                        }
                        else if (request.status==-1) {
                            //waiting for acceptance

                            tv_start_service.isEnabled = false
                            txt_start_msg.visibility =  View.GONE
                            tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corner_selected_button_alpha)
                            tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.waiting_for_confirmation))
                            tv_reject_request.visibility =  View.GONE
                        }
                        else  if (request.status == 0) {
                            //accepted
                            var message = Events.FragmentActivityMessageWithOutProgress(getString(R.string.refresh_upcoming_List), false)
                            // 0 means accepted. The upcoming-list refresh is posted without a
                            // progress dialog before moving on to the in-progress screen.
                            GlobalBus.bus?.post(message)
                            inProgress()
                        }

                    }
                }
            } else {
                // A deleted or missing node restores the start button and the reject option, the
                // same as -2.
                Log.e("deletednode","deleted or not exist")
                tv_start_service.isEnabled = true
                txt_start_msg.visibility =  View.VISIBLE
                tv_start_service.background = ContextCompat.getDrawable(requireContext(), R.drawable.sel_common_btn)
                tv_start_service.text =  KneebuUtils.getString(requireActivity(), getString(R.string.start_service))
                tv_reject_request.visibility =  View.VISIBLE
            }
        }
        override fun onCancelled(databaseError: DatabaseError) {}
    }
    /**
     * Removes the request listener and the bus registration together with the view, since both
     * update views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.bus?.unregister(this)
    }

    override fun onPause() {
        super.onPause()
        Log.d("UpcomingRequestDetail","OnPause")
        // Stops node updates while paused. onResume adds the listener back only if it was started.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        if (isReqIdListenerStarted) {
            doValueEventForTimer(requestId)
        }
    }

    /**
     * Removing before adding keeps a single registration when this runs again, as it does from
     * onResume or a second start.
     */
    private fun doValueEventForTimer(requestId: Int) {
        isReqIdListenerStarted = true
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
    }

    /**
     * OK on the permission dialog opens this app's details screen through
     * KneebuUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(activity)
    }

    /**
     * Cancel asks for the permission again.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { di, i ->
            checkPermission() // EasyPermissions
        }

    /**
     * Asks for location through EasyPermissions with request code 111. When permission is granted,
     * location is on and the client is connected, it sends the same debounced timestamp write as
     * the start button and then disconnects. It calls connect either way, so a client that was not
     * connected gets connected without any start being sent.
     */
    fun checkPermission()
    {
        EasyPermissions.requestPermissions(this,
            object : EasyPermissions.PermissionCallbacks{
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

                    if (checkLocation()) {
                        if (mGoogleApiClient.isConnected) {

                            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                                FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object : DatabaseReference.CompletionListener {
                                        override fun onComplete(error: DatabaseError?, refrence: DatabaseReference) {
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

                override fun onPermissionsDenied(
                    requestCode: Int,
                    perms: List<String>
                ) {

                    // Denial and permanent decline build the same PermissionDialog with the OK and
                    // cancel listeners above.
                    permissionDialog = PermissionDialog(
                        activity,
                        onOkClickListener,
                        onCancelClickListener,
                        KneebuUtils.getString(requireActivity(),
                            resources.getString(R.string.msg_permanent_denied_location)),
                        resources.getString(R.string.app_name)
                    )
                }

                override fun onPermissionsPermanentlyDeclined(
                    requestCode: Int,
                    perms: List<String>
                ) {
                    permissionDialog = PermissionDialog(
                        activity,
                        onOkClickListener,
                        onCancelClickListener,
                        KneebuUtils.getString(requireActivity(),
                            resources.getString(R.string.msg_permanent_denied_location)),
                        resources.getString(R.string.app_name)
                    )
                }

            }, KneebuUtils.getString(requireActivity(),resources.getString(R.string.msg_allow_location)),
            111,
            "android.permission-group.LOCATION")

    }

    /**
     * Shows the settings alert when both providers are off, then checks again and returns that
     * result. The alert does not block, so the result stays false unless a provider was turned on
     * in between.
     */
    fun checkLocation(): Boolean {
        if(!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    /**
     * Location counts as on if either the GPS provider or the network provider is enabled.
     */
    private fun isLocationEnabled(): Boolean {
        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    }

    /**
     * Offers the system location settings screen. Cancel only closes the dialog.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setTitle("Enable Location")
            .setMessage(KneebuUtils.getString(requireActivity(),getString(R.string.location_msg)))
            .setPositiveButton("Location Settings", object: DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    val myIntent = Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(myIntent)
                }
            })
            .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {

                }
            })
        dialog.show()
    }

    /**
     * Runs after mGoogleApiClient connects. Without fine or coarse location permission it returns
     * with nothing started. Otherwise it requests periodic updates and takes the last known
     * location, which fills the coordinates and geocodes them only if no fix was stored yet.
     */
    override fun onConnected(bundle: Bundle?) {

        if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        startLocationUpdates();
        var mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            mFusedLocationClient.lastLocation.addOnSuccessListener { location ->

                if (location != null) {
                    mLocation = location

                    if (userLatitude == 0.0 && userLongitude == 0.0) {
                        userLatitude = mLocation.latitude
                        userLongitude = mLocation.longitude
                        userLocation = LatLng(userLatitude, userLongitude)
                        showCurrentAddress()
                    }
                }
            }


    }

    override fun onConnectionSuspended(i: Int) {
        Log.i("UpComingReqFragment", "Connection Suspended")
        // A suspended connection is reconnected at once.
        mGoogleApiClient.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Failures are only logged, and no location arrives until a later connect succeeds.
        Log.i("UpComingReqFragment", "Connection failed. Error: " + connectionResult.errorCode)
    }

    /**
     * Requests high-accuracy updates every 30000 ms, delivered to onLocationChanged. The
     * permission check is repeated because requestLocationUpdates requires the permission.
     */
    protected fun startLocationUpdates() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL);
        // Request location updates
        if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    /**
     * Only the first fix counts: once the coordinates are non-zero, later updates are ignored.
     */
    override fun onLocationChanged(location: Location?) {
        if (userLatitude == 0.0 && userLongitude == 0.0) {
            if(location!=null) {
                userLatitude = location?.latitude!!
                userLongitude = location?.longitude!!
            }
            userLocation = LatLng(userLatitude, userLongitude)
            showCurrentAddress()
        }
    }

    /**
     * Reverse-geocodes the stored coordinates to at most one address and only logs its first line.
     * Offline, it shows the network error snackbar instead, and geocoder exceptions are caught and
     * logged.
     */
    private fun showCurrentAddress() {
        if (Connectivity.isConnected(requireContext())) {
            val geocoder = Geocoder(requireContext(), Locale.getDefault())

            var addresses: List<Address>

            try {
                addresses = geocoder.getFromLocation(userLatitude, userLongitude, 1)

                if (addresses.size > 0) {
                    val address = addresses[0].getAddressLine(0)
                    Log.d("Current Location", address)
                }
            } catch (e: Exception) {
                Log.e("exception", e.toString())
            }

        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * GlobalBus subscriber: a refresh_language message runs setViews again so the static labels
     * pick up the new language. Other messages are ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage)
    {
        if(activityFragmentMessage.message==getString(R.string.refresh_language))
        {
            setViews()
        }
    }
}
