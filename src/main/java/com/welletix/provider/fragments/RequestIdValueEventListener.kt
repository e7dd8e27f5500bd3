/*
 * Mirrors a Firebase Realtime Database request record onto an InProgressServiceFragment's timer
 * and controls. Each snapshot passed to onDataChange is read as a FirebaseRequestModel, and its
 * start and resume times are copied onto the fragment. The numeric status then picks one branch,
 * which sets the Chronometer base, may start or stop it, relabels the pause button and shows or
 * hides layout sections. Statuses 4 and 7 pop the back stack and open
 * CompletedRequestDetailFragment for the same request id. The fragment's elapsedServiceTime and
 * isPaused fields are written here, and requireView throws unless the fragment's view exists.
 */
package com.welletix.provider.fragments

import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.utils.KneebuUtils
import android.os.Bundle
import java.util.Date

/**
 * Holds only the fragment reference, and every read and write goes through it, so each listener
 * instance serves a single fragment.
 */
class RequestIdValueEventListener(
    private val fragment: InProgressServiceFragment
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // A missing or null snapshot changes nothing, and the progress bar is left as it was.
        if(dataSnapshot.exists() && dataSnapshot.value != null) {

            // Returns before requireView and requireActivity are reached, because both throw while
            // the fragment is not attached to its activity.
            if(!fragment.isAdded) return
            val listData = dataSnapshot.getValue(FirebaseRequestModel::class.java)
            listData?.let { it ->
                if(dataSnapshot.hasChild("status")) {

                    // Times are copied only when the record has a status child. Without it no
                    // branch runs, yet the progress bar is still hidden below. toString().toLong()
                    // throws NumberFormatException on a non-numeric value.
                    fragment.serviceStartTime = it.start_time.toString().toLong()
                    fragment.serviceResumeTime = it.resume_time.toString().toLong()

                    // This section is shown for every status before the branch runs.
                    if(fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started) != null)
                        fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE

                    // This holds the service start moment and is the reference
                    // point for the running timer in status 0.
                    val startServerDate: Date = KneebuUtils.getDateTimeFromTimestamp(it.start_time.toString().toLong())

                    // A status outside 0 to 7 matches no branch and leaves the timer untouched.
                    when (it.status) {
                        0 -> {

                            if (fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause) !=null)
                                fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
                                    KneebuUtils.getString(fragment.requireActivity(), fragment.getString(R.string.pause_small))

                            // Elapsed time is taken from the record's current_timestamp rather
                            // than the device clock, so the phone's wall-clock setting does not
                            // shift the count.
                            val current_date = KneebuUtils.getDateTimeFromTimestamp (it.current_timestamp.toString().toLong())

                            val difference = current_date.time - startServerDate.time

                            fragment.elapsedServiceTime = difference

                            // Chronometer displays elapsedRealtime minus base, so subtracting the
                            // elapsed span makes it show that span and keep counting. For example,
                            // dates 90,000 ms apart start the display at 01:30.
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - fragment.elapsedServiceTime
                            // isPaused is kept in step with the button label: false alongside the
                            // pause label and true alongside the resume label.
                            fragment.isPaused = false
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.VISIBLE
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.GONE
                        }
                        1 -> {

                            // While paused the timer is positioned at the stored total and
                            // stopped, so it shows a frozen value.
                            val chrono = it.total_time

                            // total_time is treated as milliseconds, so a value of 125000 leaves
                            // the display at 02:05.
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).stop()

                            fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
                                KneebuUtils.getString(fragment.requireActivity(), fragment.getString(R.string.resume))
                            fragment.isPaused = true
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.GONE
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.VISIBLE

                        }
                        2 -> {

                            val resumeServerDate: Date = KneebuUtils.getDateTimeFromTimestamp(it.resume_time.toString().toLong())
                            val chrono = it.total_time
                            val current_date = KneebuUtils.getDateTimeFromTimestamp (it.current_timestamp.toString().toLong())

                            // The running total is the time since the last resume plus the stored
                            // total_time. For example, 60,000 ms since resume plus 300,000 ms
                            // stored gives 360,000 ms, displayed as 06:00.
                            val difference = current_date.time - resumeServerDate.time

                            fragment.elapsedServiceTime = difference
                            fragment.elapsedServiceTime += chrono

                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - fragment.elapsedServiceTime
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).start()

                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility =
                                View.GONE
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility =
                                View.VISIBLE
                            fragment.isPaused = false

                            fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
                                KneebuUtils.getString(fragment.requireActivity(), fragment.getString(R.string.pause_small))
                        }
                        3 -> {
                            // The base is set without starting or stopping the timer, so it keeps
                            // whatever running state an earlier status left. The button for
                            // waiting on the user to end is then revealed.
                            val chrono = it.total_time
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono
                            fragment.requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).visibility = View.VISIBLE
                        }
                        4 -> {

                            val chrono = it.total_time

                            // The bottom controls are hidden, and the timer base is set to the
                            // final total before navigating away.
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE

                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono

                            fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
                                KneebuUtils.getString(fragment.requireActivity(), fragment.getString(R.string.resume))
                            fragment.isPaused = true

                            // The current screen is popped, then CompletedRequestDetailFragment is
                            // added on frameContainer with the request id as a string under
                            // "request_id". Both steps are queued on the fragment manager and run
                            // in that order. The safe calls skip the navigation when the fragment
                            // has no activity.
                            val completedRequestDetailFragment = CompletedRequestDetailFragment()
                            val extras = Bundle()
                            extras.putString("request_id", fragment.requestId.toString())
                            completedRequestDetailFragment.arguments = extras
                            fragment.activity?.supportFragmentManager?.popBackStack()
                            fragment.activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, completedRequestDetailFragment)?.addToBackStack(null)?.commit()

                        }
                        5 -> {

                            // These extra view changes depend only on the fragment's userListData,
                            // not on the snapshot, and apply only to an in-progress recurring
                            // request. When it is paid, the start-service button shows and the
                            // duration views are hidden. Otherwise the ended section and the wait
                            // button show.
                            if (fragment.userListData.recurring_type == "recurring" && fragment.userListData.status == "in_progress") {

                                if (fragment.userListData.payment_status=="paid") {
                                    fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
                                    fragment.requireView().findViewById<AppCompatButton>(R.id.btn_start_service).visibility = View.VISIBLE
                                    fragment.requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).visibility = View.GONE
                                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                    fragment.requireView().findViewById<LinearLayout>(R.id.llr_time_duration).visibility = View.GONE

                                } else {
                                    fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
                                    fragment.requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).visibility = View.VISIBLE
                                }
                            }

                            // The base is set in every status 5 case, whatever the block above
                            // did, and the timer is neither started nor stopped.
                            val chrono = it.total_time
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono
                        }
                        6 -> {
                            val chrono = it.total_time
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono

                            // The start date and time come from userListData.datetime, so they
                            // reflect the fragment's loaded data rather than this snapshot.
                            fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text =
                                KneebuUtils.getDateFromTimestamp(fragment.userListData.datetime.toLong())
                            fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
                                KneebuUtils.getTimeFromTimestamp(fragment.userListData.datetime.toLong())

                            // This is the same set of view changes as the paid recurring case of
                            // status 5.
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_ended_req).visibility = View.VISIBLE
                            fragment.requireView().findViewById<AppCompatButton>(R.id.btn_start_service).visibility = View.VISIBLE
                            fragment.requireView().findViewById<AppCompatButton>(R.id.btn_wait_user_to_end).visibility = View.GONE
                            fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                            fragment.requireView().findViewById<LinearLayout>(R.id.llr_time_duration).visibility = View.GONE
                        }
                        7 -> {
                            val chrono = it.total_time
                            fragment.requireView().findViewById<LinearLayout>(R.id.ll_req_bottom).visibility = View.GONE
                            fragment.requireView().findViewById<Chronometer>(R.id.cm_timer).base = SystemClock.elapsedRealtime() - chrono
                            fragment.requireView().findViewById<AppCompatButton>(R.id.tv_pause).text =
                                KneebuUtils.getString(fragment.requireActivity(), fragment.getString(R.string.resume))
                            fragment.isPaused = true

                            // This is the same navigation as status 4, except that the pop goes
                            // through a cast of the context to DrawerActivity, which throws if the
                            // context is anything else.
                            val completedRequestDetailFragment = CompletedRequestDetailFragment()
                            val extras = Bundle()
                            extras.putString("request_id", fragment.requestId.toString())
                            completedRequestDetailFragment.arguments = extras

                            (fragment.context as DrawerActivity).supportFragmentManager
                                .popBackStack()
                            fragment.activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, completedRequestDetailFragment)?.addToBackStack(null)?.commit()

                        }
                    }
                }
            }
            // The bar is hidden after any existing snapshot is handled, including records without
            // a status child. It stays visible when the listener returned early because the
            // fragment was not attached.
            fragment.requireView().findViewById<ProgressBar>(R.id.pb_service).visibility = View.GONE
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
