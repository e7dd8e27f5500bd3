/*
 * Drives the provider's screen for one service request in progress: it shows the customer and
 * request details passed in as JSON, runs an elapsed-time chronometer, and lets the provider start
 * a recurring occurrence, pause, resume and end the service. Each action calls the backend through
 * RxJava on an IO thread and, on success, writes a FirebaseRequestModel under the request with a
 * numeric status and the chronometer's elapsed time, then updates the views on the main thread.
 * Server time comes from Firebase by writing ServerValue.TIMESTAMP to a per-request path and
 * reading it back once. The current-time read re-attaches the request listener, the start-time
 * read fills the start fields, and the end-time read picks the recurring or one-off end call.
 * onPause and onDestroyView detach the listeners and onResume restores them once they have
 * started, while a GoogleApiClient connected between onStart and onStop takes the first device
 * position and reverse-geocodes it for logging.
 */
package com.welletix.provider.fragments

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe

/**
 * The fragment implements the Google API client callbacks and the fused LocationListener itself,
 * so the same instance is passed to the client builder in onCreate and to requestLocationUpdates.
 */
class InProgressServiceFragment : Fragment(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Parsed from the arguments in onViewCreated; the end-time listener reads recurring_type from
     * it, so that listener firing before onViewCreated would hit an uninitialized lateinit.
     */
    lateinit var userListData: PendingList
    /**
     * Stays 0 until initViews copies request_id from the parsed data; every Firebase path and API
     * call after that uses it, which is why initViews passes userData.request_id directly to the
     * read it starts before that assignment.
     */
    var requestId = 0
    /**
     * Set once the first server timestamp has been read; onResume uses it to restore the listeners
     * that onPause removed, and does nothing until it is set.
     */
    private var isReqIdListenerStarted: Boolean = false
    /**
     * Used here only by onOkClickListener, which would throw if it ran before this property is
     * assigned.
     */
    internal lateinit var permissionDialog: PermissionDialog

    /**
     * Last server time read back from Firebase, in milliseconds since the epoch as filled in for
     * ServerValue.TIMESTAMP; the current-time and end-time listeners both overwrite it, and the
     * end-time one passes it on as the end timestamp.
     */
    var currentServerTimestamp: Long = 0
    var serviceResumeTime: Long = 0
    /**
     * Refreshed on every chronometer tick with the elapsed milliseconds, so pause, resume and end
     * writes store the value last shown on screen.
     */
    var totalTimeInMiliSeconds: Long = 0
    var elapsedServiceTime: Long = 0L
    /**
     * Copied as start_time into every pause, resume and end model this class writes.
     */
    var serviceStartTime: Long = 0
    /**
     * Decides whether the pause button pauses or resumes. It flips only in the success callbacks,
     * the end flows set it to true, and initViews seeds it from task_status.
     */
    var isPaused: Boolean = false
    var spDescription: String = ""

    /**
     * Built in onCreate and connected only between onStart and onStop; onConnected then starts
     * location updates.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * totalEndTime, labourCost and otherCost are only read within this class, by the two end calls
     * that send them to the backend.
     */
    var totalEndTime = 0.0
    var labourCost = 0.0
    var otherCost = 0.0

    /**
     * Both at 0.0 means no position has been taken yet; the location callbacks only fill them
     * while both are still zero, so the first position received is kept.
     */
    private var userLatitude: Double = 0.0
    private var userLongitude: Double = 0.0

    private lateinit var userLocation: LatLng

    private var mLocationRequest: LocationRequest? = null
    private lateinit var mLocation: Location
    private var mLocationManager: LocationManager? = null
    val currentTimeValueDuringStartListener =CurrentTimeValueListener(this)
    /**
     * Single read of the request's start timestamp, attached by initViews for non-recurring
     * requests; it formats the value into the start date and start time fields.
     */
    private val startTimeStampValueEventListner = object :ValueEventListener{
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null){
                // The read can complete after the fragment has left its activity; returning here
                // keeps requireView from throwing.
                if (!isAdded) return
                val startTime = dataSnapshot.value as Long
                requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text = KneebuUtils.getDateTimeFirebase(startTime, "MMM dd, yyyy")
                requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = KneebuUtils.getDateTimeFirebase(startTime, "hh:mm a")
                Log.d("startTime", currentServerTimestamp.toString())
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }

    }
    val requestIdValueEventListner = RequestIdValueEventListener(this)
    /**
     * Consumes the one-off read started by doValueEventForTimer. The value is the server time just
     * written there, so currentServerTimestamp follows the server clock rather than the device
     * clock.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener{
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null){
                // Recorded before attaching so that onResume knows to run the timer path again
                // after onPause removed the listeners.
                isReqIdListenerStarted = true
                currentServerTimestamp = dataSnapshot.value as Long
                // Removing before adding means repeated timer reads, from onResume, the status
                // branches in initViews or doUpdateRequest, leave one registration of
                // requestIdValueEventListner instead of stacking them.
                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }

    }

    /**
     * Consumes the one-off read started by doValueEventForEndTimer and uses that server time as
     * the end timestamp for the API call.
     */
    private val endTimeStampValueEventListner = object : ValueEventListener{
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null){
                currentServerTimestamp = dataSnapshot.value as Long
                // Recurring requests end through endServiceForRecurring with action end; every
                // other request uses endServiceWS.
                if (userListData.recurring_type == "recurring"){
                    endServiceForRecurring(currentServerTimestamp)
                }else{
                    endServiceWS(currentServerTimestamp)
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }

    }


    /**
     * The client is built once here, so onStart and onStop only connect and disconnect the same
     * instance across restarts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGoogleApiClient = GoogleApiClient.Builder(requireContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration is tied to the view, matching the unregister in onDestroyView; greenrobot
        // EventBus throws when the same subscriber registers twice, so the two calls must stay
        // paired.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_in_progress_service, container, false)
    }

    override fun onStart() {
        super.onStart()
        mGoogleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        // Skips the disconnect when the connection never came up.
        if (mGoogleApiClient.isConnected) {
            mGoogleApiClient.disconnect()
        }
    }
    /**
     * The setup that needs requireView runs here because the view only exists once onCreateView
     * has returned the layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")
        // setViews only fills fixed labels, so it can run before the request data is parsed.
        setViews()
        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Expects the arguments to hold the request as JSON under sendUpcomingDetails; the parsed
        // object also feeds the chat and end listeners set below.
        val userDetails = Gson().fromJson(arguments?.getString("sendUpcomingDetails"), PendingList::class.java)
        userListData = userDetails
        Log.d("InProgress Service", userListData.starttime)
        initViews(userListData)


        // With format %s the chronometer shows only its own elapsed text; the tick listener below
        // writes hours, minutes and seconds into separate text views.
        requireView().findViewById<Chronometer>(R.id.cm_timer).format = "%s"
        requireView().findViewById<Chronometer>(R.id.cm_timer).onChronometerTickListener =
            Chronometer.OnChronometerTickListener { chronometer ->
                val time = SystemClock.elapsedRealtime() - chronometer.base
                val h = TimeUnit.MILLISECONDS.toHours(time)
                val m =
                    TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(time)
                    )
                val s =
                    TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(time)
                    )
                totalTimeInMiliSeconds = time
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = String.format("%02d", h)
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = String.format(
                    "%02d", m
                )
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = String.format(
                    "%02d", s
                )
            }
        // One button toggles both ways: the current isPaused value picks the call, and the flag
        // flips only in the success callbacks, so a failed call leaves it as it was.
        requireView().findViewById<AppCompatButton>(R.id.tv_pause).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (isPaused){
                        doServiceResume()
                    }else{
                        doServicePause()
                    }
                }
            })
        requireView().findViewById<AppCompatButton>(R.id.btn_start_service).setOnClickListener(StartTimerClickListener(this))


        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The chat screen is added over this one with a back stack entry instead of
                    // replacing it, so back returns to this screen; when the fragment has no
                    // activity the ?. chain skips the transaction.
                    val chatFragment = ChatFragment()
                    val args = Bundle()
                    args.putInt("customer_id", userDetails.user_id)
                    chatFragment.arguments = args
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.addToBackStack(null)
                        ?.add(R.id.frameContainer, chatFragment)
                        ?.commit()
                }
            })

        requireView().findViewById<AppCompatButton>(R.id.tv_end).setOnClickListener(EndTimerClickListener(this, userDetails, view))

    }


    /**
     * Update Recurring request
     */
    internal fun doUpdateRequest(reqId: Int, startTime: Long) {

        // Starts a recurring occurrence on the server with action start and the given start time,
        // then on success resets the Firebase record and starts the server-time read for the
        // timer.
        if (Connectivity.isConnected(context)) {
            // Every handled response below, success, status 101, other status or error, dismisses
            // this dialog.
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            updateRequest(reqId, "start", startTime).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Consumer<AutoStartStatusModel> {
                override fun accept(commonModel: AutoStartStatusModel?) {
                        if (!isAdded)return
                        if (commonModel != null) {
                            if (activity != null) {
                                if (commonModel.status == AppConstants.SUCCESS) {
                                   // The record under requestId is reset to status 0 with all
                                   // times zero before the server-time read re-attaches the
                                   // request listener.
                                   FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(0,0,0,0, total_time = 0L, status = 0))
                                    doValueEventForTimer()
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
                                        KneebuUtils.getDateTimeFirebase(startTime, "hh:mm a")
                                    // Tells other screens through the event bus to refresh the
                                    // recurring list; this fragment's own subscriber reacts only
                                    // to the language message.
                                    GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_recurring_list)))
                                   // When the server reports the occurrence as in progress, the
                                   // record is rewritten with the model's defaults and the
                                   // duration views replace the start button.
                                   if (commonModel.data.task_status == getString(R.string.in_progress)) {
                                      KneebuUtils.dismissProgressDialog()
                                       FirebaseHelper.addRequestModel(
                                           reqId,
                                           FirebaseRequestModel()
                                       )
                                       requireView().findViewById<AppCompatButton>(R.id.btn_start_service)
                                           .visibility = View.GONE
                                       requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration)
                                           .visibility = View.VISIBLE
                                       requireView().findViewById<LinearLayout>(R.id.llr_time_duration).visibility =
                                           View.VISIBLE
                                       doValueEventForTimer()
                                   } else {
                                      KneebuUtils.dismissProgressDialog()
                                   }
                                } else if (commonModel.status == AppConstants.STATUS_CODE_101) {
                                    KneebuUtils.dismissProgressDialog()
                                    val builder = AlertDialog.Builder(context as DrawerActivity, R.style.AlertDialogStyle).create()
                                    builder.setTitle(getString(R.string.app_name))
                                    builder.setMessage(commonModel.message)
                                    builder.setCancelable(false)
                                    builder.setButton(
                                        AlertDialog.BUTTON_POSITIVE,
                                        KneebuUtils.getString(requireActivity(), getString(R.string.ok)),
                                        DialogDismissListener(builder)
                                    )
                                    builder.show()
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(commonModel.message, activity)
                                }
                            }
                        }
                    }

                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (!isAdded)return
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )

                    }
                })
        } else {
            // Without a network only a snackbar is shown, and only while the fragment has an
            // activity.
            if (activity != null) {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                    getActivity()
                )
            }
        }
    }

    /**
     * Returns the backend Observable for the recurring status update; doUpdateRequest adds the
     * schedulers and subscribes.
     */
    private fun updateRequest(
        reqId: Int,
        action: String,
        startTime: Long
    ): Observable<AutoStartStatusModel> {
        return APIServices().apiInterface.updateTaskStatusForRecurringReq(
            reqId, action, startTime)
    }


    /**
     * WS end service
     * */
    private fun endServiceWS(totalEndTimeStamp: Long) {
        // Exits when detached because the progress dialog below casts the activity to
        // DrawerActivity.
        if (activity == null) return
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            endService(totalEndTimeStamp).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Consumer<AutoStartStatusModel> {
                override fun accept(commonModel: AutoStartStatusModel?) {
                    if (!isAdded)return
                    if (commonModel != null) {
                        // On success other screens are told to refresh progress; what Firebase
                        // receives then depends on task_status.
                        if (commonModel.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_progress)))
                            // For end_accepted the record gets status 4 with stop_time 0, and the
                            // views are left unchanged in this branch.
                            if (commonModel.data.task_status == "end_accepted"){
                                FirebaseHelper.addRequestModel(requestId,
                                FirebaseRequestModel(0, start_time = serviceStartTime, resume_time = 0, stop_time = 0, total_time = totalTimeInMiliSeconds, status = 4))
                            }else{
                                // resume_time carries serviceResumeTime only when that value has been
                                // set above zero. Otherwise 0 is stored.
                                if (serviceResumeTime>0){
                                    FirebaseHelper.addRequestModel(requestId,
                                        FirebaseRequestModel(0, start_time = serviceStartTime, resume_time = serviceResumeTime, stop_time = ServerValue.TIMESTAMP, total_time = totalTimeInMiliSeconds, status = 3))

                                }else{
                                    FirebaseHelper.addRequestModel(requestId,
                                        FirebaseRequestModel(0, start_time = serviceStartTime, resume_time = 0, stop_time = ServerValue.TIMESTAMP, total_time = totalTimeInMiliSeconds, status = 3))

                                }
                                // Stopping the chronometer freezes the display at the last tick,
                                // which is the total_time just written.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                isPaused = true
                                KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById(R.id.btn_wait_user_to_end))
                                // Swaps the controls for the ended panel and disables its button,
                                // like the panel initViews shows for ended_not_accepted.
                                requireView().findViewById<ProgressBar>(R.id.pb_service).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
                                requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).isEnabled = false
                            }

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }

            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    if (!isAdded) return
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                        activity
                    )

                }
            })
        } else {
            // requireActivity here relies on the activity check at the top of the method.
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                getActivity()
            )
        }
    }

    /**
     * Sends other cost, labour cost, request id, the duration as an Int, the server end time, the
     * logged-in user's promocode_id and the description. toInt truncates toward zero, so a
     * totalEndTime of 12.9 is sent as 12.
     */
    private fun endService(totalEndTimeStamp: Long): Observable<AutoStartStatusModel> {
        return APIServices().apiInterface.endService(otherCost, labourCost, requestId, totalEndTime.toInt(), totalEndTimeStamp,
            KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).promocode_id,spDescription)
    }

    /**
     * Recurring counterpart of endServiceWS: it has no task_status branch and, on success, always
     * writes status 5 and switches to the ended panel.
     */
    private fun endServiceForRecurring(totalEndTimeStamp: Long) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            endServiceForRecurringData(totalEndTimeStamp).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Consumer<AutoStartStatusModel> {
                override fun accept(commonModel: AutoStartStatusModel?) {
                    if (!isAdded) return
                    if (commonModel != null) {
                        if (commonModel.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_recurring_list_after_end)))
                            // status 5 marks the end of a recurring occurrence. The UI then
                            // changes the same way as for a non-recurring end.
                            FirebaseHelper.addRequestModel(
                                requestId,
                                FirebaseRequestModel(0, start_time = serviceStartTime, resume_time = 0, stop_time = 0, total_time = totalTimeInMiliSeconds, status = 5)
                            )
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            isPaused = true
                            KneebuUtils.hideKeyboard(
                                requireContext(),
                                requireView().findViewById(R.id.btn_wait_user_to_end)
                            )

                            requireView().findViewById<ProgressBar>(R.id.pb_service).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).isEnabled = false
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }

            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    if (!isAdded) return
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                        activity
                    )

                }
            })
        } else {
            if (isAdded) {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                    getActivity()
                )
            }
        }
    }

    /**
     * Same values as endService plus the action end, in a different order: request id and action
     * first, then other cost, labour cost, duration and end time. totalEndTime goes out as a
     * Double without truncation.
     */
    private fun endServiceForRecurringData(totalEndTimeStamp: Long): Observable<AutoStartStatusModel> {
        return APIServices().apiInterface.
        endTaskForRecurring(
            requestId,
            "end",
            otherCost,
            labourCost,
            totalEndTime,
            totalEndTimeStamp,
            KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).promocode_id, spDescription)
    }

    /**
     * Asks the server to pause; only on success does it write the pause record, stop the
     * chronometer and set isPaused, so after a failure the timer keeps running.
     */
    private fun doServicePause() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            pauseService().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        // Responses can arrive after the fragment has left; returning avoids
                        // requireView and getString on a detached fragment.
                        if (!isAdded)return
                        if (commonModel != null) {
                            if (commonModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // status 1 records the pause. stop_time takes the server time
                                // of the pause, and total_time takes the elapsed time at that
                                // moment.
                                FirebaseHelper.addRequestModel(requestId,
                                    FirebaseRequestModel(0, start_time = serviceStartTime, resume_time = 0, stop_time = ServerValue.TIMESTAMP, total_time = totalTimeInMiliSeconds, status = 1))
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                isPaused = true
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(commonModel.message, activity)
                            }
                        }
                    }

                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (!isAdded)return
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                getActivity()
            )
        }
    }

    /**
     * Mirror of doServicePause that sends the in_progress status; on success it writes status 2
     * and clears isPaused.
     */
    private fun doServiceResume() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            resumeService().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        if (!isAdded)return
                        if (commonModel != null) {
                            if (commonModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // status 2 records the resume. The first field and resume_time
                                // both take the server time of the resume. The chronometer is not
                                // restarted here.
                                FirebaseHelper.addRequestModel(requestId,
                                     FirebaseRequestModel(ServerValue.TIMESTAMP, start_time = serviceStartTime, resume_time = ServerValue.TIMESTAMP, stop_time = 0, total_time = totalTimeInMiliSeconds, status = 2))
                                isPaused = false
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(commonModel.message, activity)
                            }
                        }
                    }

                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (!isAdded)return
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                getActivity()
            )
        }
    }

    /**
     * Form map for updatetaskstatus: status pause and the request id as text.
     */
    private fun pauseService(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = "pause"
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Resume sends the in_progress string resource as the status, the same value initViews
     * compares status against.
     */
    private fun resumeService(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["request_id"] = requestId.toString()

        return APIServices().apiInterface.updatetaskstatus(map)
    }


    //Set text from strings xml for different lang string
    private fun setViews() {
        // Every label goes through KneebuUtils.getString with the resource text, so calling this
        // again after a language change, as message does, re-applies all of them.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.customer_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.service_req_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_cat_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.category))
        requireView().findViewById<AppCompatTextView>(R.id.txt_title_start_date).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.start_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_title_start_time).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.work_duration))
        requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.pause))
        requireView().findViewById<AppCompatButton>(R.id.tv_end).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.end))
        requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.awaiting_customer_to_accept_final_invoice))
        requireView().findViewById<AppCompatButton>(R.id.btn_start_service).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.start_service))

        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_service_date_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.recurring_start_date))

        // Work history link text, underlined
        val workHistory = KneebuUtils.getString(requireActivity(), getString(R.string.work_history))
        val txtWorkHistory = requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
        // Lets the view handle link clicks; the click itself is wired in initViews.
        txtWorkHistory.movementMethod = LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE makes the text a Spannable, which the cast below needs; indexOf of
        // a string in itself is 0, so the underline covers the whole text, and an empty text gives
        // an empty span.
        txtWorkHistory.setText(workHistory, TextView.BufferType.SPANNABLE)
        (txtWorkHistory.text as Spannable).setSpan(
            UnderlineSpan(),
            workHistory.indexOf(workHistory),
            workHistory.indexOf(workHistory) + workHistory.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }


    /**
     * Fills the request details and picks the visible panels from recurring_type, status and
     * task_status, then starts the server-time read for the states that show a running timer.
     */
    private fun initViews(userData: PendingList) {
        if (userData.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_date_time).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring_time).visibility = View.GONE
            // starttime, when present, is formatted with getDateTimeFirebase; otherwise datetime
            // goes through the plain date formatter. Both are parsed with toLong, which throws on
            // non-numeric text.
            if (!TextUtils.isEmpty(userData.starttime)){
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_start_date).text =
                    KneebuUtils.getDateTimeFirebase(userData.starttime.toLong(),"MMM dd, yyyy")
            }else{
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_start_date).text =
                    KneebuUtils.getDateFromTimestamp(userData.datetime.toLong())
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring_time).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_date_time).visibility = View.GONE
            // Non-recurring: the server time is written first and the start timestamp is read only
            // after that write completes; requestId is not set yet here, so userData.request_id is
            // used.
            FirebaseHelper.getCurrentTimeStamp(userData.request_id).setValue(ServerValue.TIMESTAMP,
                object : DatabaseReference.CompletionListener {
                    override fun onComplete(p0: DatabaseError?, p1: DatabaseReference) {
                        FirebaseHelper.getStartTimeStamp(userData.request_id).addListenerForSingleValueEvent(startTimeStampValueEventListner)
                    }

                })

        }
        // A paid, in-progress recurring request shows the start button and hides the duration
        // views; doUpdateRequest reverses that once the server reports in_progress.
        if (userData.recurring_type == "recurring" &&
            userData.status == "in_progress" && userData.payment_status == "paid"){
            requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_start_service).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_time_duration).visibility = View.GONE
        }

        // From here on requestId matches the request; the status branches below call
        // doValueEventForTimer, which depends on it.
        requestId = userData.request_id
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text =
            getString(R.string.fullname, userData.first_name, userData.last_name)
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_user_image)
            .setImageURI(userData.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_email).text = userData.email
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_service).text = userData.category_name
        // Same starttime or datetime choice as the recurring date, here filling the time field as
        // well.
        if (!TextUtils.isEmpty(userData.starttime)){
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text =
                KneebuUtils.getDateTimeFirebase(userData.starttime.toLong(),"MMM dd, yyyy")
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
                KneebuUtils.getDateTimeFirebase(userData.starttime.toLong(),"hh:mm a")

        }else{
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text =
                KneebuUtils.getDateFromTimestamp(userData.datetime.toLong())
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
                KneebuUtils.getTimeFromTimestamp(userData.datetime.toLong())

        }

        if (userData.recurring_type == "recurring") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
        }

        // The listener is set for both kinds of request, but the view is visible only for
        // recurring ones; the work history screen is added over this one on frameContainer.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val workHistoryFragment = WorkHistoryFragment()
                    val args = Bundle()
                    args.putInt("request_id", userData.request_id)
                    workHistoryFragment.arguments = args
                    (context as DrawerActivity).supportFragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.frameContainer, workHistoryFragment)
                        .commit()
                }
            })

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // An empty phone makes the click do nothing. If country_code already contains the
                // plus resource it is used as is; otherwise the plus resource is put in front. The
                // phone number follows, all in a tel: URI for the dialer.
                if (userData.phone != "") {
                    try {
                        val sendIntent = Intent(Intent.ACTION_DIAL)
                        if (userData.country_code.contains(getString(R.string.plus)))
                            sendIntent.data = Uri.parse("tel:" + userData.country_code + userData.phone)
                        else
                            sendIntent.data =
                                Uri.parse("tel:" + getString(R.string.plus) + userData.country_code + userData.phone)
                        // Exceptions from starting the dialer, such as no app to handle
                        // ACTION_DIAL, are swallowed.
                        startActivity(sendIntent)
                    } catch (ex: Exception) {
                    }

                }
            }
        })

        // Only the first matching status applies; each branch starts the server-time read, which
        // in turn re-attaches the request listener.
        when {
            userData.status == getString(R.string.started_not_accepted) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                doValueEventForTimer()
            }

            userData.status == getString(R.string.ended_not_accepted) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
                doValueEventForTimer()
            }

            userData.status == getString(R.string.in_progress) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.GONE
                // A paused task restores isPaused, so the first tap on the pause button resumes.
                isPaused = userData.task_status==getString(R.string.pause_small)
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                doValueEventForTimer()
            }
        }

        // Checked apart from status, so it can run after a when branch and call
        // doValueEventForTimer a second time; the remove-before-add in the current-time listener
        // still leaves one request listener.
        if (userData.task_status == getString(R.string.end_not_accepted)){
            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
            doValueEventForTimer()
        }
    }

    /**
     * Shows the progress bar, writes ServerValue.TIMESTAMP to the request's current-time path and,
     * once the write completes, reads it back once. The server fills in its own clock on write, so
     * the read hands server time to currentTimeStampValueEventListner.
     */
    private fun doValueEventForTimer(){
        requireView().findViewById<ProgressBar>(R.id.pb_service).visibility = View.VISIBLE
        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object :
            DatabaseReference.CompletionListener {
            override fun onComplete(p0: DatabaseError?, p1: DatabaseReference) {
                FirebaseHelper.getCurrentTimeStamp(requestId)
                    .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
            }
        })
    }

     /**
      * Same write-then-read pattern on the end-time path; its listener then calls the end API that
      * fits the request kind.
      */
     internal fun doValueEventForEndTimer(){
        FirebaseHelper.getEndCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP, object :
            DatabaseReference.CompletionListener {
            override fun onComplete(p0: DatabaseError?, p1: DatabaseReference) {
                FirebaseHelper.getEndCurrentTimeStamp(requestId)
                    .addListenerForSingleValueEvent(endTimeStampValueEventListner)
            }
        })
    }

    /**
     * Detaches the listeners while the fragment is out of the foreground; onResume re-runs the
     * timer path to attach them again.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getCurrentTimeStamp(requestId).removeEventListener(currentTimeStampValueEventListner)
        FirebaseHelper.getEndCurrentTimeStamp(requestId).removeEventListener(currentTimeStampValueEventListner)
    }

    /**
     * Until the flag is set no read starts here; the reads initViews starts cover the first
     * showing.
     */
    override fun onResume() {
        super.onResume()
        if (isReqIdListenerStarted){
            doValueEventForTimer()
        }
    }

    /**
     * Same removals as onPause, plus the bus unregister paired with the register in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getCurrentTimeStamp(requestId).removeEventListener(currentTimeStampValueEventListner)
        FirebaseHelper.getEndCurrentTimeStamp(requestId).removeEventListener(currentTimeStampValueEventListner)
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Passes request code 111 and the LOCATION permission group to EasyPermissions with a
     * localized rationale; onCancelClickListener calls this again.
     */
    internal fun checkPermission() {
        EasyPermissions.requestPermissions(
            this, CheckPermissionCallback(
                this
            ), KneebuUtils.getString(requireActivity(), resources.getString(R.string.msg_allow_location)), 111,
            Manifest.permission_group.LOCATION
        )
    }

    /**
     * The settings prompt does not wait for the user, so a disabled state still returns false
     * while the prompt is on screen.
     */
    internal fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    /**
     * Location counts as enabled when the GPS or the network provider is on; either alone is
     * enough. The manager is fetched again on each call.
     */
    private fun isLocationEnabled(): Boolean {
        mLocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }


    /**
     * The positive button opens the system location settings; the negative one only closes the
     * dialog.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setTitle("Enable Location")
            .setMessage(KneebuUtils.getString(requireActivity(), getString(R.string.location_msg)))
            .setPositiveButton("Location Settings", DialogInterface.OnClickListener { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            })
            .setNegativeButton(
                "Cancel",
                DialogInterface.OnClickListener { _, _ -> })
        dialog.show()
    }


    /**
     * Does nothing without fine or coarse permission; either one is enough to start updates and
     * read the last known location.
     */
    override fun onConnected(bundle: Bundle?) {
        if (activity == null)
            return

        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // No location permission granted
            return
        }

        startLocationUpdates()
        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())
        // The last known location can be null, for example when none is cached; then only the
        // updates from startLocationUpdates can fill the coordinates.
        fusedLocationProviderClient.lastLocation
            .addOnSuccessListener(object : OnSuccessListener<Location?> {
                override fun onSuccess(location: Location?) {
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

            })
    }

    /**
     * Asks the client to connect again right away.
     */
    override fun onConnectionSuspended(i: Int) {
        Log.i("UpComingReqFragment", "Connection Suspended")
        mGoogleApiClient.connect()

    }

    /**
     * Only logged; onConnected is not reached, so no updates start until the next onStart connects
     * again.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.i("UpComingReqFragment", "Connection failed. Error: " + connectionResult.errorCode)
    }

    /**
     * High-accuracy updates are delivered through the client to this fragment's onLocationChanged;
     * the permission check mirrors onConnected so the request is only made with at least one
     * location permission.
     */
    private fun startLocationUpdates() {

        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // No location permission granted
            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient, mLocationRequest,
            this
        )
    }


    /**
     * Acts only while no coordinates are stored; once they are nonzero every later update is
     * ignored.
     */
    override fun onLocationChanged(location: Location?) {

        if (userLatitude == 0.0 && userLongitude == 0.0) {
            if (location != null) {
                userLatitude = location.latitude
                userLongitude = location.longitude

            }

            userLocation = LatLng(userLatitude, userLongitude)
            showCurrentAddress()
        }
    }

    /**
     * Reverse-geocodes the stored coordinates to at most one address and only logs its first line;
     * nothing is shown or stored. Geocoder failures, such as an IOException from the network, are
     * caught and logged.
     */
    private fun showCurrentAddress() {
        /*getting location address*/
        if (context != null) {
            if (Connectivity.isConnected(context)) {
                val geocoder = Geocoder(context, Locale.getDefault())
                try {
                    val locationList =
                        geocoder.getFromLocation(userLatitude, userLongitude, 1)
                    if (locationList != null && locationList.size > 0) {
                        val address = locationList[0]
                        val currentLocation = address.getAddressLine(0)
                        Log.d("Current Location", currentLocation)
                    }
                } catch (e: Exception) {
                    Log.e("exception", e.toString())
                }

            } else {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                    activity
                )
            }
        }
    }


    /*Event Bus Subscriber method*/
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only the language refresh message is handled; any other bus message is ignored.
        if (activityFragmentMessage.getMessage() == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally does not call super
    }

    /**
     * A click asks for the location permission again through checkPermission.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener =
        object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                checkPermission()
            }
        }
    /**
     * Closes permissionDialog and hands the activity to KneebuUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener =
        object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                permissionDialog.dismiss()
                KneebuUtils.appDetailIntent(activity)
            }
        }

}
