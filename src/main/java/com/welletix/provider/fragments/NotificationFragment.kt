/*
 * Shows the signed-in provider's notifications as a paged, swipe-refreshable list and routes a
 * tapped notification to the screen its type points at. Pages are fetched with a lastId cursor:
 * each successful response is appended to notificationList and moves lastId forward. An empty page
 * stops further scroll loads until a swipe refresh resets both. Tapping an unread row first marks
 * it read on the server through readNotifiWS, which then does the same routing a read row gets
 * directly, and service-request types take an extra status lookup (getNewServiceReqStatus, then
 * checkStatus) to choose between a dialog and a MyServiceRequestsHomeFragment tab. Loading the
 * list and reading a row both rewrite the stored user's unread count and post a message on
 * GlobalBus.
 */
package com.welletix.provider.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.welletix.provider.BaseFragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.NotificationAdapter
import com.welletix.provider.custom_dialogs.TouchBackDialog
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.GetNotificationModel
import com.welletix.provider.models.NotiList
import com.welletix.provider.models.ReqStatusForNotification
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EndlessScrollListener
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

/**
 * Hosted only inside DrawerActivity: onViewCreated and each request cast activity and context to
 * it, so another host throws ClassCastException. It is subscribed to GlobalBus from onCreateView
 * until onDestroyView.
 */
class NotificationFragment : BaseFragment(){
    /**
     * Assigned near the end of onViewCreated; the refresh and click callbacks that use it can only
     * fire once the view is on screen, so the lateinit is set by then.
     */
    private lateinit var notificationAdapter: NotificationAdapter
    /**
     * Rows shown so far across all pages; appended on each successful load and cleared only by
     * swipe refresh.
     */
    private var notificationList = ArrayList<NotiList>()
    private lateinit var sharedPreferences : SharedPreferences
    /**
     * Paging cursor sent to the server: 0 asks for the first page, and afterwards it holds last_id
     * from the latest successful response.
     */
    private var lastId = 0
    /**
     * Cleared when a page comes back empty, which stops onLoadMore from fetching; swipe refresh
     * sets it again.
     */
    private var loadNextpage = true
    private lateinit var endlessScrollListener: EndlessScrollListener
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered before the view is inflated and unregistered in onDestroyView, so bus
        // messages reach message() for the whole view lifetime.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    /**
     * The Disposable returned by each subscribe in this fragment is dropped, so a request keeps
     * running after the view goes away; the isAdded checks in every callback deal with late
     * results.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_notifications)

        // initView reads the toolbar title through requireView, which works here because
        // onViewCreated runs after onCreateView has returned the view.
        initView()

        // These preferences are passed to KneebuProviderApplication.loginUser whenever the updated
        // unread count is saved.
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_notification).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_notification)
            .addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_notification).context, DividerItemDecoration.VERTICAL))

        // Fetches on scroll only while loadNextpage is true; the page number and count the
        // listener reports are ignored because paging runs on lastId.
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (loadNextpage) {
                    getNotificationServiceRequestWS()
                }
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).setColorSchemeResources(
            R.color.colorPrimaryDark, R.color.colorPrimaryDark,
            R.color.colorPrimaryDark, R.color.colorPrimaryDark
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // to reset the list and reset scroll listener
                lastId = 0
                // Setting this back to true lets a list that stopped paging after an empty page
                // page again.
                loadNextpage = true
                notificationList.clear()                        //clearing eariler response list
                // Redraws right after clearing, so the old rows disappear before the refetch
                // appends the first page again.
                notificationAdapter.notifyDataSetChanged()
                //callin api again for refresh
                getNotificationServiceRequestWS()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_notification).addOnScrollListener(endlessScrollListener)

        // The constructor's click lambda does nothing; taps are handled by the listener registered
        // with setOnItemClick below.
        notificationAdapter = NotificationAdapter(requireContext(), notificationList){ _, _ -> }
        requireView().findViewById<RecyclerView>(R.id.rv_notification).adapter = notificationAdapter

        // First page request, sent while lastId is still 0.
        getNotificationServiceRequestWS()

        notificationAdapter.setOnItemClick(object : NotificationAdapter.OnItemClick {
            // Receives the tapped row's fields plus the row itself; readStatus is the value the
            // row had before this tap.
            override fun onItemClick(notificationId: Int, notification_for: String?, readStatus: String?, userData: NotiList, position: Int, requestId: Int, contactId: String?) {

                // Kotlin's null-safe equals: a null readStatus matches neither branch, so the tap
                // does nothing. An unread row is marked read locally first so the list updates at
                // once, and routing waits for the server call; because readStatus is the captured
                // parameter, the read branch below does not also run for this tap.
                if (readStatus.equals("unread")) {
                    //make read the item
                    userData.read =  getString(R.string.read)
                    notificationAdapter.notifyItemChanged(position)
                    readNotifiWS(notificationId, notification_for, userData)

                }

                if (readStatus.equals("read")){
                    // Types not listed here leave the tap with no navigation.
                    when(notification_for) {
                        "service_touch" -> {
                            //checking for service req status
                            getNewServiceReqStatus(userData.extra_params.request_id, "service_touch", userData)
                        }
                        "new_service_request" -> {
                            //checking for service req status
                            getNewServiceReqStatus(userData.extra_params.request_id, "new_service_request", userData)
                        }
                        "support_reply" -> {
                            // A contactId of "0" means there is no thread to open, so the tap does
                            // nothing.
                            if (contactId != "0") {
                                val fragment = ThreadMessagesFragment()
                                val bundle = Bundle()
                                bundle.putString("thread_id", contactId)
                                fragment.arguments = bundle
                                // replace removes this list from the container, and the back stack
                                // entry brings it back on Back.
                                requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                                        .replace(R.id.frameContainer, fragment).commit()
                            }
                        }
                        "service_completion_accepted" -> {
                            val fragment = CompletedRequestDetailFragment()
                            val bundle = Bundle()
                            bundle.putString("request_id", userData.extra_params.request_id)
                            fragment.arguments = bundle
                            // Here the detail is added over this list instead of replacing it, and
                            // the safe calls skip the transaction if the activity is gone.
                            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                                    ?.add(R.id.frameContainer, fragment)?.commit()
                        }
                        "stripe_verified" -> {
                            //after stripe verification is comppleted
                            val fragment = ShowAccountInfo()
                            val bundle = Bundle()
                            bundle.putString("screen_from", "from_settings_screen")
                            fragment.arguments = bundle
                            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                                    .replace(R.id.frameContainer, fragment).commit()
                        }

                    }
                }
            }

        })
    }


    /**
     * Also called from message() when the language changes, so the title is refreshed without
     * recreating the view.
     */
    private fun initView() {
        //setting texts from strings
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.notification))
    }

    @SuppressLint("CheckResult")
    private fun readNotifiWS(notificationId: Int, notificiatn_for: String?, userData: NotiList) {
        // Offline, this shows err_network_response and sends nothing.
        if (Connectivity.isConnected(activity)) {
            // The dialog is dismissed in the success, failure-status and error branches below.
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            readNotfication(notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model: CommonModel? ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        // Responses can arrive after the fragment is detached; returning here
                        // keeps requireActivity and getString from throwing.
                        return@subscribe
                    }
                    if (model != null) {
                        if (model.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()

                            when(notificiatn_for){
                                "service_touch" ->{
                                    // Both branches clear the same system notification by id, so
                                    // every type is removed the same way.
                                    KneebuUtils.removeNotification(requireActivity(), notificationId)
                                }
                                else ->{
                                    //when it is type is new service req or any
                                    KneebuUtils.removeNotification(requireActivity(), notificationId)
                                }
                            }

                            //reducing count logic locally once sucess msg is recieved from server
                            val loginUser: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                            // The > 0 guard keeps the count from going negative: 3 becomes 2 and
                            // is saved, while 0 stays 0 and nothing is written.
                            if (loginUser.unread_notification_cnt  > 0) {
                                //reducing count by one locally
                                loginUser.unread_notification_cnt = loginUser.unread_notification_cnt - 1
                                KneebuProviderApplication.loginUser(loginUser, sharedPreferences, true)
                            }

                            //updating count in drawer activity bottom screen
                            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.success_read_msg)))

                            //redirecting
                            when(notificiatn_for){
                                "service_touch" ->{
                                    // Redirection only starts after the server confirms the read,
                                    // and it mirrors the read-row branch of onItemClick.
                                    getNewServiceReqStatus(userData.extra_params.request_id, "service_touch", userData)
                                }
                                "new_service_request" ->{
                                    getNewServiceReqStatus(userData.extra_params.request_id, "new_service_request", userData)
                                }
                                "support_reply" -> {
                                    // This path reads contact_id from the row's extra_params and
                                    // rejects null as well as "0".
                                    if (userData.extra_params.contact_id != null
                                            && userData.extra_params.contact_id != "0"
                                    ) {
                                        val fragment = ThreadMessagesFragment()
                                        val bundle = Bundle()
                                        bundle.putString("thread_id", userData.extra_params.contact_id)
                                        fragment.arguments = bundle
                                        requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                                                .replace(R.id.frameContainer, fragment).commit()
                                    }
                                }
                                "service_completion_accepted" -> {
                                    val fragment = CompletedRequestDetailFragment()
                                    val bundle = Bundle()
                                    bundle.putString("request_id", userData.extra_params.request_id)
                                    fragment.arguments = bundle
                                    activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                                            ?.add(R.id.frameContainer, fragment)?.commit()
                                }
                                "stripe_verified" -> {
                                    //after stripe verification is comppleted
                                    val fragment = ShowAccountInfo()
                                    val bundle = Bundle()
                                    bundle.putString("screen_from", "from_settings_screen")
                                    fragment.arguments = bundle
                                    requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                                            .replace(R.id.frameContainer, fragment).commit()
                                }
                            }

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            // A non-success status shows the server's message; the row stays
                            // marked read locally and no navigation happens.
                            KneebuUtils.showSnackBar(model.message, activity)
                        }
                    }
                }) { throwable: Throwable ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        return@subscribe
                    }
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    // Network or parse errors are only logged and shown as a generic message.
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)

                }
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)

        }
    }

    private fun readNotfication(notificationId: Int): Observable<CommonModel>{
        val apiServices = APIServices()
        return apiServices.apiInterface.readNotification(notificationId.toString())
    }

    @SuppressLint("CheckResult")
    private fun getNotificationServiceRequestWS() {
        // Serves the first load, scroll paging and swipe refresh alike; what it appends depends on
        // lastId at call time.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            getNotification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model: GetNotificationModel? ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        return@subscribe
                    }
                    if (model != null) {
                        // Only a SUCCESS status touches the list, the cursor and the stored count.
                        if (model.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            // Stops the swipe spinner; the error and offline branches stop it too.
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).isRefreshing =
                                false
                            // Appends rather than replaces, so pages accumulate; swipe refresh
                            // clears the list first, so a reload starts empty.
                            notificationList.addAll(model.data.list)
                            // notifyDataSetChanged redraws every row; appended pages are not
                            // diffed.
                            notificationAdapter.notifyDataSetChanged()
                            // Example: the first call sends 0; if the reply carries last_id 57,
                            // the next scroll load sends 57.
                            lastId = model.data.last_id
                            // A page with any rows keeps paging on; an empty page sets false, so
                            // onLoadMore stops fetching.
                            loadNextpage = model.data.list.isNotEmpty()

                            //reducing count logic locally once sucess msg is recieved from server
                            val loginUser: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                            // Opening this list counts as seeing every notification, so the stored
                            // unread count is zeroed; loginUser below saves it even when it was
                            // already 0.
                            if (loginUser.unread_notification_cnt  > 0) {
                                //making whole count zero locally
                                loginUser.unread_notification_cnt = 0
                            }

                            //setting user data from the logged in user data kept in local always
                            KneebuProviderApplication.loginUser(loginUser, sharedPreferences, true)

                            //updating count in drawer activity bottom screen
                            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.at_notifi_screen)))

                            // itemCount covers all pages loaded so far, so an empty later page
                            // keeps the earlier rows and hides the empty view.
                            if (notificationAdapter.itemCount > 0) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.GONE
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                    View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text =
                                    KneebuUtils.getString(requireActivity(), getString(R.string.no_notification_found))
                            }
                        } else {
                            // A non-success status leaves lastId and loadNextpage unchanged, so
                            // the next scroll retries the same page.
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).isRefreshing = false
                            KneebuUtils.showSnackBar(model.message, activity)
                        }
                    }
                }) { throwable: Throwable ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        return@subscribe
                    }
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).isRefreshing = false
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)

                }
        } else {
            // Offline, the spinner is stopped and no request is made; the progress dialog was
            // never shown in this branch.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_notification).isRefreshing = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Reads lastId at call time, so the request uses whatever cursor the previous success left.
     */
    private fun getNotification(): Observable<GetNotificationModel> {
        val service = APIServices()
        Log.d("Last-Page", lastId.toString())
        return service.apiInterface.getNotification(lastId)
    }

    @SuppressLint("CheckResult")
    private fun getNewServiceReqStatus(requestId: String, notificationFor: String, userData: NotiList) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            newServiceReqStatus(requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ notification: ReqStatusForNotification? ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        return@subscribe
                    }
                    if (notification != null) {
                        // On SUCCESS, the branch taken depends only on the notificationFor passed
                        // by the caller, not on the response.
                        if (notification.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()

                            // Only these two types reach checkStatus; any other value is ignored
                            // after the progress dialog closes.
                            when(notificationFor){
                                "service_touch" ->{
                                    checkStatus(notification, "service_touch", userData)
                                }
                                "new_service_request" ->{
                                    checkStatus(notification, "new_service_request", userData)
                                }
                            }
                        }
                        else if (notification.status == AppConstants.REQ_NOT_FOUND_STATUS) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.cancel_by_user)), activity)

                        }
                        else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(notification.message, activity)
                        }
                    }
                }) { throwable: Throwable ->
                    if (!isAdded) { // Add this check to avoid IllegalStateException
                        return@subscribe
                    }
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)

                }
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)

        }
    }

    /**
     * Chooses the destination from the request's current status string; a status other than
     * pending, accepted, completed or rejected does nothing.
     */
    private fun checkStatus(list: ReqStatusForNotification, notificationFor: String, userData: NotiList) {
        if (list.data.status  == "pending") {
            //check if come for service touch then show the same pop-up dialog with req id
            when (notificationFor) {
                "service_touch" -> {
                    // A pending service_touch request reopens TouchBackDialog with this row's data
                    // instead of navigating.
                    TouchBackDialog(activity as DrawerActivity, context as DrawerActivity, userData).showDialog()
                }
                else -> {
                    //nothing predefine here just redirect to home screen with pending status header
                    GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_pending_notif_status)))
                    // Other pending types post refresh_pending_notif_status on the bus, then open
                    // the requests home with NOTIFICATION_STATUS set to pending.
                    val fragment = MyServiceRequestsHomeFragment()
                    val bundle = Bundle()
                    bundle.putString("newServiceReqFromNotification", "newServiceReqFromNotificationValue")
                    bundle.putString("NOTIFICATION_STATUS", "pending")
                    fragment.arguments = bundle
                    activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                            ?.add(R.id.frameContainer, fragment)?.commit()
                }
            }
        }else if (list.data.status  == "accepted") {
            //navigate to home screen which redirects to accepted list
            if(!isAdded) {  // Add this check to avoid IllegalStateException
                // getString below needs an attached fragment, so a detached fragment returns here.
                return
            }
            // recurring_type picks the tab: "recurring" sends accepted_recurring, and anything
            // else sends accepted.
            if (list.data.recurring_type == "recurring") {
                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_recurring_notif_status)))
                val fragment = MyServiceRequestsHomeFragment()
                val bundle = Bundle()
                bundle.putString("newServiceReqFromNotification", "newServiceReqFromNotificationValue")
                bundle.putString("NOTIFICATION_STATUS", "accepted_recurring")
                fragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                        ?.add(R.id.frameContainer, fragment)?.commit()
            }else {
                // Like the recurring case, this posts its bus message before adding the home
                // fragment.
                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_accepted_notif_status)))
                val fragment = MyServiceRequestsHomeFragment()
                val bundle = Bundle()
                bundle.putString("newServiceReqFromNotification", "newServiceReqFromNotificationValue")
                bundle.putString("NOTIFICATION_STATUS", "accepted")
                fragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                        ?.add(R.id.frameContainer, fragment)?.commit()
            }
        }else if(list.data.status == "completed"){
            //just navigate to home screen which redirect to completed list with selected tab
            val fragment = MyServiceRequestsHomeFragment()
            // Completed requests open the same home fragment with NOTIFICATION_STATUS set to
            // completed and no bus message.
            val bundle = Bundle()
            bundle.putString("newServiceReqFromNotification", "newServiceReqFromNotificationValue")
            bundle.putString("NOTIFICATION_STATUS", "completed")
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                    ?.add(R.id.frameContainer, fragment)?.commit()
        }else if (list.data.status == "rejected"){
            //show rejected status pop-up, ok just dismisses it
            val alertDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle).create()
            // Rejected requests only show this dialog; it is not cancelable, so the OK button is
            // the way to close it.
            alertDialog.setTitle(getString(R.string.app_name))
            alertDialog.setMessage(KneebuUtils.getString(requireActivity(), getString(R.string.reject_notification_status)))
            alertDialog.setCancelable(false)
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(), getString(R.string.ok)), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    alertDialog.dismiss()
                }
            })
            alertDialog.show()
        }
    }

    /**
     * Fetches the current status of one service request by id for getNewServiceReqStatus.
     */
    private fun newServiceReqStatus(requestId: String): Observable<ReqStatusForNotification>{
        val apiServices = APIServices()
        return apiServices.apiInterface.getNotifiServiceReq(requestId)
    }

    /**
     * Receives every FragmentActivityMessage posted on GlobalBus, including the ones this fragment
     * posts itself. Only refresh_language is acted on, matched against the localized string, and
     * initView then needs the view to exist.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {

        //if language is changed then refresh texts
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initView()
        }
    }

    /**
     * Pairs with the register in onCreateView, so a recreated view registers again and the old
     * instance stops receiving messages.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

}
