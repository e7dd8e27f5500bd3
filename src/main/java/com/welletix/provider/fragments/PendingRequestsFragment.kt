/*
 * Shows the provider's pending, non-recurring service requests in a paged list with
 * pull-to-refresh, and lets the provider open, accept or reject each one. Pages are fetched with a
 * lastId cursor. Each page is appended both to pendingList, which the adapter shows, and to
 * allPendingList, from which searchedData rebuilds pendingList. Accepting or rejecting first
 * reloads the profile, then sends the status change, updates the Firebase request node and drops
 * the request from both lists. Messages on GlobalBus, received only while the view exists, reset
 * the cursor, clear both lists and reload from the first page.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.PendingRequestAdapter
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.GetPendingReqModel
import com.welletix.provider.models.PendingList
import com.welletix.provider.models.SignUpModel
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

import java.util.Locale

import org.greenrobot.eventbus.Subscribe

class PendingRequestsFragment : Fragment() {
    /**
     * The same list object the adapter was built with. It is cleared and refilled in place rather
     * than reassigned, so the adapter keeps seeing the current rows.
     */
    private var pendingList =ArrayList<PendingList>()
    /** Every loaded request, so a search can be widened again after it narrowed pendingList. */
    private val allPendingList = ArrayList<PendingList>()
    /**
     * Paging cursor sent with each fetch. 0 asks for the first page, and each successful response
     * replaces it with that response's last_id.
     */
    private var lastId=0
    /**
     * When true, getServiceRequestWS skips its progress dialog. Only the refresh_pending_req_tab
     * and cancel_request messages set it, and nothing here sets it back to false.
     */
    private var newRequest=false
    /**
     * Set false when a page comes back with no items, so reaching the end of the list stops
     * fetching. Every refresh path sets it back to true.
     */
    private var loadNextpage = true
    private lateinit var pendingReqAdapter: PendingRequestAdapter
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Read only by doUpdateRequestStatus, to decide whether a dialog is shown while the status
     * call runs. The bus messages switch it.
     */
    private var showProgressDialog=true
    private lateinit var endlessScrollListener: EndlessScrollListener
    /**
     * Registering here pairs with unregistering in onDestroyView, so bus messages arrive only
     * while this fragment has a view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_pending_requests, container, false)
    }

@SuppressLint("NotifyDataSetChanged")
override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager= LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests)?.layoutManager=linearLayoutManager
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        val dividerItemDecoration= DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rv_service_requests).context, DividerItemDecoration.VERTICAL)
       requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addItemDecoration(dividerItemDecoration)
        // Each onLoadMore fetches the page after the current lastId. The loadNextpage check stops
        // requests once the server has returned an empty page.
        endlessScrollListener= object :EndlessScrollListener(linearLayoutManager){
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {

                if (loadNextpage) {
                    getServiceRequestWS()

                }
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark,R.color.colorPrimaryDark)

        // Pull-to-refresh starts over. The cursor goes back to 0 and both lists are emptied, and
        // the adapter is notified before the first page is requested again, so old rows don't stay
        // on screen while it loads.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onRefresh() {
                lastId=0
                loadNextpage=true
                pendingList.clear()
                allPendingList.clear()
                pendingReqAdapter.notifyDataSetChanged()
                getServiceRequestWS()
            }

        })
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests).addOnScrollListener(endlessScrollListener)
        // The adapter holds pendingList itself, so every removal or filter below edits that list
        // and then calls notifyDataSetChanged.
        pendingReqAdapter= PendingRequestAdapter(requireContext(),requireActivity(),pendingList) {
        }
        requireView().findViewById<RecyclerView>(R.id.rv_service_requests)?.adapter=pendingReqAdapter
        // Loads the first page with lastId 0. Its result comes back later on the main thread.
        getServiceRequestWS()
        pendingReqAdapter.setOnItemClick(object :PendingRequestAdapter.OnItemClick{
            // The whole request goes to the detail screen as JSON under "sendPendingDetails". The
            // detail screen is added rather than replaced, so this fragment stays underneath and
            // Back returns to it.
            override fun onItemClick(requested_id: Int, pendingList: PendingList) {
                val requestDetailFragment: Fragment = CustomerRequestDetailFragment()
                val bundle=Bundle()
                val gson = Gson()
                bundle.putString("sendPendingDetails", gson.toJson(pendingList))
                requestDetailFragment.arguments=bundle
                val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.addToBackStack(null)
                fragmentTransaction?.add(R.id.frameContainer, requestDetailFragment)
                fragmentTransaction?.commit()
            }

            // Accept and reject both go through getProfileWS, so the profile is reloaded before
            // any status change is sent.
            override fun acceptBtnClick(requested_id: Int, action_status: String) {
                getProfileWS(requested_id,action_status)
            }

        })
    }

    /**
     * Reloads the provider's profile. Only a SUCCESS response goes on to send the status change
     * and store the new profile. No dialog is opened here, but a non-success status dismisses any
     * dialog still showing. Every failure ends with a snackbar, and no status change is sent.
     */
    private fun getProfileWS(requested_id:Int,action_status: String) {

        if (Connectivity.isConnected(context)) {
            getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response can arrive after the fragment is detached. requireActivity and
                    // getString would then throw, so the callback stops here.
                    if (!isAdded) {
                        return@subscribe
                    }
                    if (it != null) {
                        when {
                            it.status == AppConstants.SUCCESS -> {
                                // Starts the status call before the profile is stored. That call's
                                // result is delivered later on the main thread.
                                doUpdateRequestStatus(requested_id,action_status)
                                // The stored user's currency code and symbol overwrite those in
                                // the fresh profile before it is saved, so the saved currency is
                                // what was already stored locally.
                                val user: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                                it.data.currency_code=user.currency_code
                                it.data.currency_symbol=user.currency_symbol
                                KneebuProviderApplication.loginUser(it.data, sharedPreferences, true)

                            }

                            else -> {
                              KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    it.message,
                                    activity
                                )
                            }
                        }
                    }
                }, { throwable ->
                    if (isAdded) {
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })
        } else {

            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }
    private fun getProfile(): Observable<SignUpModel> {
        return APIServices().apiInterface.getProfile()
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun doUpdateRequestStatus(requested_id: Int,action_status: String) {

        if (Connectivity.isConnected(context)) {
            // The refresh_pending, refresh_pending_req_tab and refresh_tab_0_pending messages turn
            // this dialog off, and cancel_request turns it back on.
            if(showProgressDialog) {
                KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            }
            updateRequest(requested_id,action_status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isAdded) {
                        return@subscribe
                    }
                    if (it != null) {
                        when {
                            it.status == AppConstants.SUCCESS -> {
                                KneebuUtils.dismissProgressDialog()
                                pendingReqAdapter.notifyDataSetChanged()

                                // action_status is compared with literal strings. Any other value
                                // skips the Firebase and event steps but still removes the request
                                // from both lists below.
                                if (action_status == "accepted") {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        0,
                                        0,
                                        0,
                                        0,
                                        0L,
                                        -2
                                    )
                                    // Accepted requests get a Firebase node stored under their id,
                                    // and a message is posted for bus listeners. Rejected requests
                                    // have their node deleted instead.
                                    FirebaseHelper.addRequestModel(requested_id, firebaseRequestModel)
                                    val refreshReq = Events.FragmentActivityMessage(getString(R.string.refresh_after_accept_req))
                                    GlobalBus.getBus().post(refreshReq)
                                }else if (action_status == "rejected") {
                                    FirebaseHelper.deleteRequestNode(requested_id)
                                }

                                // The request also leaves allPendingList. Otherwise a later search
                                // would copy the handled request back into pendingList.
                                allPendingList.removeAll { it.request_id == requested_id }
                                // The size is re-read on every pass because entries are removed inside the loop
                                var i = 0
                                while (i < pendingList.size){
                                    // Example: rows with ids [5, 7, 9] and requested_id 7. At i =
                                    // 1 the row for 7 is removed, leaving [5, 9]. Then i becomes
                                    // 2, which equals the size, and the loop ends.
                                    if (pendingList.get(i).request_id==requested_id){
                                        pendingList.removeAt(i)
                                        pendingReqAdapter.notifyDataSetChanged()
                                        // When the last row goes, the empty view is shown and the
                                        // dialog dismissed. The empty view's text is not set here.
                                        if (pendingList.isEmpty()) {
                                            KneebuUtils.dismissProgressDialog()
                                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list)?.visibility = View.VISIBLE
                                        }
                                    }
                                    i++
                                }

                            }
                            // This status gets a fixed message instead of the server's text. The
                            // request stays in both lists.
                            it.status == AppConstants.REQ_NOT_FOUND_STATUS -> {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    KneebuUtils.getString(requireActivity(), getString(R.string.cancel_by_user)),
                                    activity
                                )
                            }
                            else -> {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    it.message,
                                    activity
                                )
                            }
                        }
                    }
                }, { throwable ->
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }

                })
        } else {

            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }
    private fun updateRequest(requested_id: Int, action_status: String): Observable<CommonModel> {
        return APIServices().apiInterface.acceptUserReq(requested_id, action_status)
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun getServiceRequestWS() {

        if (Connectivity.isConnected(context)) {
            // Once newRequest has been set, every later page load, including pull-to-refresh and
            // scrolling, runs without the dialog.
            if(!newRequest) {
                KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            }
            getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isAdded) {
                        return@subscribe
                    }
                    if (it != null) {
                        when {
                            it.status == AppConstants.SUCCESS -> {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).isRefreshing=false
                                // The new page is appended unfiltered to both lists, even if a
                                // search had narrowed pendingList.
                                pendingList.addAll(it.data.list)
                                allPendingList.addAll(it.data.list)
                                pendingReqAdapter.notifyDataSetChanged()
                                lastId = it.data.last_id
                                // Example: a page of 10 items keeps paging on. A page of 0 items
                                // turns it off, so the next onLoadMore does not fetch.
                                loadNextpage = it.data.list.isNotEmpty()
                                // The empty view and its no_pending_req_found text show only when
                                // nothing at all is loaded. A later empty page with earlier rows
                                // present hides the empty view.
                                if (pendingList.isEmpty()) {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list)?.visibility = View.VISIBLE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text = KneebuUtils.getString(
                                        requireActivity(),
                                        getString(R.string.no_pending_req_found)
                                    )

                                } else {
                                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_list)?.visibility = View.GONE
                                }


                            }

                            else -> {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).isRefreshing=false
                                KneebuUtils.showSnackBar(
                                    it.message,
                                    activity
                                )
                            }
                        }
                    }
                }, { throwable ->
                    if (isAdded) {
                        Log.e("error", throwable.toString())
                        KneebuUtils.dismissProgressDialog()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).isRefreshing=false
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_pending_req).isRefreshing=false
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    private fun getData(): Observable<GetPendingReqModel> {
        Log.d("Last-Page", lastId.toString())
        // Always asks for "pending" and "non_recurring" requests. Example: after a response with
        // last_id 42, the next call sends 42. After any refresh it sends 0.
        return APIServices().apiInterface.getServiceRequest("pending",lastId, "non_recurring")
    }
    // Shows only the loaded requests whose first name contains the search text
    @SuppressLint("NotifyDataSetChanged")
    fun searchedData(searchingString: String) {
        // A pager copy that was never shown (the pager restored its own after a rotation) has
        // nothing to filter.
        if (view == null) return

        // Rebuilt from allPendingList each time, so a shorter search text widens the result again.
        val filteredModelList = ArrayList<PendingList>()
        for (model in allPendingList) {
            // Matching is a case-insensitive substring test on first_name only. Example: "AN"
            // against Anna, Brian and Carl keeps Anna and Brian. An empty search keeps every row,
            // because every string contains "".
            val text: String = model.first_name.lowercase(Locale.getDefault())
            if (text.contains(searchingString.lowercase(Locale.getDefault()))) {
                filteredModelList.add(model)
            }
        }
        pendingList.clear()
        pendingList.addAll(filteredModelList)
        pendingReqAdapter.notifyDataSetChanged()

    }
    @SuppressLint("NotifyDataSetChanged")
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_pending)) {
            showProgressDialog=false
            lastId = 0
            loadNextpage = true
            pendingList.clear()
            allPendingList.clear()
            pendingReqAdapter.notifyDataSetChanged()
            getServiceRequestWS()

        }else if (activityFragmentMessage.message == getString(R.string.refresh_pending_notif_status)){
            lastId = 0
            loadNextpage = true
            pendingList.clear()
            allPendingList.clear()
            pendingReqAdapter.notifyDataSetChanged()
            getServiceRequestWS()
        }else if (activityFragmentMessage.message == getString(R.string.refresh_pending_req_tab)){
            showProgressDialog=false
            lastId = 0
            loadNextpage = true
            newRequest=true
            pendingList.clear()
            allPendingList.clear()
            pendingReqAdapter.notifyDataSetChanged()
            getServiceRequestWS()
        }else if (activityFragmentMessage.message == getString(R.string.cancel_request)){
            // The status dialog is turned on, while newRequest turns the list-loading dialog off.
            showProgressDialog=true
            lastId = 0
            loadNextpage = true
            newRequest=true
            pendingList.clear()
            allPendingList.clear()
            pendingReqAdapter.notifyDataSetChanged()
            getServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_tab_0_pending)){
            showProgressDialog=false
            lastId = 0
            loadNextpage = true
            pendingList.clear()
            allPendingList.clear()
            pendingReqAdapter.notifyDataSetChanged()
            getServiceRequestWS()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

    @SuppressLint("StringFormatInvalid")
    private fun showAlertDialog(message: String) {

        val alertDialog = AlertDialog.Builder(
            requireContext(),
            R.style.AlertDialogStyle
        ).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            KneebuUtils.getString(requireActivity(), getString(R.string.ok))
        ) { _: DialogInterface, _: Int ->

            alertDialog.dismiss()
            val accountInfo = ShowAccountInfo()
            val bundle=Bundle()
            bundle.putString("screen_from","from_pending_screen")
            accountInfo.arguments=bundle
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null).replace(
                R.id.frameContainer,
                accountInfo
            ).commit()

        }
        alertDialog.show()
        val window = alertDialog.window
        // The width is 90% of the screen, set after show(). Example: a 1080-pixel-wide screen
        // gives 972, and the height wraps the content.
        window?.setLayout((KneebuUtils.getScreenWidth(requireActivity()) * 0.9f).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)

    }


}
