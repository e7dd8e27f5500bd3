/*
 * Shows one pending customer service request, parsed from a JSON argument, and lets the provider
 * accept or reject it, open a chat with the customer, or dial their phone. Accepting or rejecting
 * first calls getProfileWS, and only a successful profile response leads to doUpdateRequest. That
 * method sends the new status, posts refresh events on the bus, writes or deletes the request's
 * Firebase node, and then either moves to an upcoming or recurring detail screen or goes back. The
 * fragment is on the event bus from onCreateView to onDestroyView, and its two handlers react to
 * language refreshes and to cancellation of the request shown.
 */
package com.welletix.provider.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.PendingList
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

/**
 * Expects a "sendPendingDetails" argument holding a PendingList as JSON, and both onViewCreated
 * and doUpdateRequest read it back or pass it on to the next screen.
 */
class CustomerRequestDetailFragment : Fragment() {

    /**
     * Set once in onViewCreated and read later by the phone handler and by both bus handlers, so
     * those must not run before onViewCreated has set it.
     */
    private lateinit var userData : PendingList
    /**
     * Private "pref_user" preferences, handed to loginUser when a refreshed profile is stored.
     */
    private lateinit var sharedPreferences : SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with unregister in onDestroyView, so bus events reach this fragment only while
        // its view exists. The handlers read userData, which is assigned later, in onViewCreated.
        GlobalBus.getBus().register(this)

        return inflater.inflate(R.layout.fragment_accept_decline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gson = Gson()
        // The argument must be present and valid. Gson returns null for a null string, and that
        // null fails at this non-null declaration.
        val userDetails : PendingList = gson.fromJson(arguments?.getString("sendPendingDetails"), PendingList::class.java)
        userData = userDetails
        sharedPreferences  = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)


        //initialize all views
        initViews(userDetails)
        // initViews fills the customer and request data, and setViews fills the translated labels.
        // Both write txt_wait_msg the same way, and only setViews is rerun on a language refresh.
        setViews(userDetails)

        //onClick Listener
        requireView().findViewById<AppCompatButton>(R.id.tv_accept).setOnClickListener {
            // Accept and reject differ only in the status string. Both go through the profile
            // refresh first, and the status is sent only if that call succeeds.
            getProfileWS(userDetails.request_id, "accepted", userDetails )
        }

        requireView().findViewById<AppCompatButton>(R.id.tv_reject).setOnClickListener {
            getProfileWS(userDetails.request_id, "rejected" , userDetails)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {

            // The chat screen is added over this one, not in place of it, and put on the back
            // stack, so pressing back returns here. The customer is passed as "customer_id".
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("customer_id", userDetails.user_id)
            chatFragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, chatFragment)
                ?.commit()

        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {

            // Only an exactly empty phone skips dialing. ACTION_DIAL opens the dialer with the
            // number filled in and does not place the call.
            if(userData.phone != ""){
                try {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    // If country_code already contains the plus string resource, the URI is "tel:"
                    // + code + phone. Otherwise that resource is inserted between "tel:" and the
                    // code, so both stored forms dial the same number.
                    if(userData.country_code.contains(getString(R.string.plus))){
                        callIntent.data = Uri.parse("tel:${userData.country_code}${userData.phone}")
                    }else{
                        callIntent.data = Uri.parse("tel:${getString(R.string.plus)}${userData.country_code}${userData.phone}")
                    }
                    // Any exception here, such as no app handling the dial intent, is caught and
                    // ignored, and the tap then does nothing visible.
                    startActivity(callIntent)
                } catch (e: Exception) {
                }
            }
        }

    }

    /**
     * Every label goes through KneebuUtils.getString with the activity and the resource text. This
     * method is called again for refresh_language, so these are the texts that follow a language
     * change.
     */
    private fun setViews(userData: PendingList) {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.customer_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.service_req_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_cat_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.category))
        requireView().findViewById<AppCompatTextView>(R.id.txt_date_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_time_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.time))
        requireView().findViewById<AppCompatButton>(R.id.tv_accept).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.accept))
        requireView().findViewById<AppCompatButton>(R.id.tv_reject).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.reject))
        val waitMsg = KneebuUtils.getString(requireActivity(), getString(R.string.user_is_waiting_for_you))
        val value=userData.first_name + " " + userData.last_name + " " + waitMsg
        requireView().findViewById<AppCompatTextView>(R.id.txt_wait_msg).text = value

    }


    /**
     * Fills the customer's name, picture and email and the request's category, date and time from
     * the parsed PendingList.
     */
    private fun initViews(userData: PendingList) {

        //user detail
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, userData.first_name, userData.last_name)
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_user_image).setImageURI(userData.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_email).text = userData.email

        //request information
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_service).text = userData.category_name
        // The same datetime value feeds both the date field and the time field, converted to Long
        // for the KneebuUtils formatters.
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_date).text = KneebuUtils.getDateFromTimestamp(userData.datetime.toLong())
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_time).text = KneebuUtils.getTimeFromTimestamp(userData.datetime.toLong())

        val waitMsg = KneebuUtils.getString(requireActivity(), getString(R.string.user_is_waiting_for_you))
        val value=userData.first_name + " " + userData.last_name + " " + waitMsg
        requireView().findViewById<AppCompatTextView>(R.id.txt_wait_msg).text = value

    }

    /**
     * Both the activity and the context are cast to DrawerActivity for the progress dialog, so
     * this fragment must be hosted in DrawerActivity or the cast throws.
     */
    private fun doUpdateRequest(
        requested_id: Int,
        action_status: String,
        userData: PendingList
    ) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(getActivity() as DrawerActivity, getContext() as DrawerActivity, true)

            updateRequest(requested_id, action_status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: CommonModel? ->
                    if (!isAdded) return@subscribe
                    if (response != null) {
                        if (response.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()

                            // Posted for both accept and reject, so the pending list drops this
                            // request whatever the action.
                            GlobalBus.getBus().post(
                                Events.FragmentActivityMessage(
                                    getString(R.string.refresh_pending)
                                )
                            )
                            if(action_status == "accepted"){
                                // An accepted request gets a new node in the Firebase store under
                                // its request id, with every time field at 0 and status at -2.
                                val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0L, -2)
                                FirebaseHelper.addRequestModel(requested_id, firebaseRequestModel)

                                //refresh upcoming req
                                GlobalBus.getBus().post(
                                    Events.FragmentActivityMessage(
                                        getString(R.string.refresh_after_accept_req)
                                    )
                                )
                                // Only recurring_type "recurring" opens the recurring screen, and
                                // any other value opens the upcoming screen. Both screens get the
                                // same PendingList JSON under "sendUpcomingDetails".
                                if(userData.recurring_type == "recurring"){
                                    //open recurring req screen
                                    val recurringRequestDetailFragment = RecurringRequestDetailFragment()
                                    val bundle = Bundle()
                                    bundle.putString("sendUpcomingDetails", Gson().toJson(userData))
                                    recurringRequestDetailFragment.arguments = bundle
                                    // Pops the top back-stack entry before adding the new screen,
                                    // so the new screen takes that entry's place instead of
                                    // stacking over it. The pop is queued before the commit and
                                    // runs first.
                                    activity?.supportFragmentManager?.popBackStack()
                                    activity?.supportFragmentManager?.beginTransaction()
                                        ?.add(R.id.frameContainer, recurringRequestDetailFragment)
                                        ?.addToBackStack(null)
                                        ?.commit()
                                }else{
                                    //open upcoming req
                                    val upComingRequestDetailFragment =
                                        UpcomingRequestDetailFragment()
                                    val bundle = Bundle()
                                    bundle.putString("sendUpcomingDetails", Gson().toJson(userData))
                                    upComingRequestDetailFragment.arguments = bundle
                                    activity?.supportFragmentManager?.popBackStack()
                                    activity?.supportFragmentManager?.beginTransaction()
                                        ?.add(R.id.frameContainer, upComingRequestDetailFragment)
                                        ?.addToBackStack(null)
                                        ?.commit()
                                }
                            }
                            // A rejected request loses its Firebase node, and the screen closes
                            // through the activity's back handling.
                            if(action_status == "rejected"){
                                FirebaseHelper.deleteRequestNode(requested_id)
                                activity?.onBackPressed()
                            }

                        } else if (response.status == AppConstants.REQ_NOT_FOUND_STATUS) {
                            KneebuUtils.dismissProgressDialog()

                            GlobalBus.getBus().post(
                                Events.FragmentActivityMessage(
                                    getString(R.string.refresh_pending)
                                )
                            )
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.cancel_by_user)), getActivity())
                        } else {
                            // Any other status shows the server's own message.
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, getActivity())
                        }
                    }
                }, { error: Throwable ->
                    if (!isAdded) return@subscribe
                    // Network or parsing failures are logged and shown as a generic error, with
                    // the progress dialog dismissed first.
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", error.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), getActivity())
                })
        } else {
            // When offline, no request is made and no progress dialog is shown.
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), getActivity())
        }
    }

    private fun updateRequest(
        requested_id: Int,
        action_status: String
    ): Observable<CommonModel> {
        // Acceptance and rejection use the same acceptUserReq endpoint, told apart only by the
        // action_status string.
        return APIServices().apiInterface.acceptUserReq(
            requested_id,
            action_status
        )
    }

    /**
     * Shows no progress dialog of its own, so nothing appears on screen until doUpdateRequest
     * starts.
     */
    private fun getProfileWS(request_id: Int, status: String, userData: PendingList) {
        if (Connectivity.isConnected(getActivity())) {
            getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: SignUpModel? ->
                    if (!isAdded) return@subscribe
                    if (response != null) {
                        if (response.status == AppConstants.SUCCESS) {
                            // doUpdateRequest only subscribes here, and its response is handled
                            // later on the main thread. The profile below is therefore stored
                            // before the accept or reject result is processed.
                            doUpdateRequest(request_id, status, userData)
                            // keep the locally stored currency settings when refreshing the profile
                            val loggedInUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                            response.data.currency_symbol = loggedInUser.currency_symbol
                            response.data.currency_code = loggedInUser.currency_code
                            KneebuProviderApplication.loginUser(response.data, sharedPreferences, true)
                        } else {
                            KneebuUtils.showSnackBar(response.message, getActivity())
                        }
                    }
                }, { error: Throwable ->
                    if (!isAdded) return@subscribe
                    Log.e("error", error.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), getActivity())
                })
        } else
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), getActivity())
    }

    /**
     * Builds a new APIServices on each call and returns a cold Observable, so the request runs
     * only when subscribed in getProfileWS.
     */
    private fun getProfile(): Observable<SignUpModel> {
        return APIServices().apiInterface.getProfile()
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only refresh_language is handled here. Other FragmentActivityMessage events, including
        // the refresh_pending posted by this fragment, are ignored.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews(userData)
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.SendRequestId) {
        // Guards against a finishing activity or a detached fragment, where onBackPressed and
        // getString would be unsafe to call.
        if (requireActivity().isFinishing) return
        if (!isAdded) return

        if (activityFragmentMessage.message == getString(R.string.refresh_customer_detail_for_cancel_req)) {
            val requestId: Int = activityFragmentMessage.requestId

            // A cancellation of any other request is ignored, and only the request on screen
            // closes this view.
            if(requestId == userData.request_id){
                activity?.onBackPressed()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in onCreateView, and happens on every view teardown, so a
        // recreated view registers again.
        GlobalBus.getBus().unregister(this)
    }

    private fun showAlertDialog(message: String?) {
        // Built non-cancelable below, so the dialog can only be left through its OK button.
        val adb: AlertDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .create()
        adb.setTitle(getString(R.string.app_name))
        adb.setMessage(message)
        adb.setCancelable(false)
        val strOk: String = KneebuUtils.getString(requireActivity(), getString(R.string.ok))
        adb.setButton(DialogInterface.BUTTON_POSITIVE, strOk
        ) { _, _ ->
            adb.dismiss()
            // OK opens ShowAccountInfo with screen_from "from_customer_req_screen". It replaces
            // the container contents, unlike the add transactions used elsewhere in this fragment.
            val showAccountInfo = ShowAccountInfo()
            val bundle = Bundle()
            bundle.putString("screen_from", "from_customer_req_screen")
            showAccountInfo.arguments = bundle
            val fragmentTransaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.replace(
                R.id.frameContainer,
                showAccountInfo
            ).commit()
        }
        adb.show()
        val window: Window = adb.getWindow()!!
        // Sizing is applied after show(), once the dialog window is set up. The width is 90% of
        // the screen, so a 1080 px screen gives 972 px, and the height wraps the content.
        window.setLayout(
            (KneebuUtils.getScreenWidth(requireActivity()) * 0.9f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    // Instance state is deliberately not saved
    override fun onSaveInstanceState(outState: Bundle) {
    }

}
