/*
 * Shows the provider's accepted recurring service requests as a paged list and opens a detail
 * screen for the tapped item. Each load goes through getRecurringServiceRequestWS, which calls
 * getData with the lastId cursor and appends the returned page to recurringList, the same list the
 * adapter draws. The fields lastId, loadNextpage and showProgressDialog are shared by the scroll
 * listener, swipe refresh, the visibility hooks and the event-bus handler. Every reset path sets
 * lastId to 0, turns paging back on and clears the list before fetching again. The fragment
 * registers on GlobalBus when its view is created and unregisters when the view is destroyed.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.RecurringRequestAdapter
import com.welletix.provider.models.GetPendingReqModel
import com.welletix.provider.models.PendingList
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EndlessScrollListener
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_recurring_requests.*
import org.greenrobot.eventbus.Subscribe

class RecurringRequestsFragment : Fragment() {

    /**
     * Makes the first load run once, whichever of onViewCreated or setUserVisibleHint first sees
     * the fragment visible. Nothing in this class resets it.
     */
    private var visibleToUser = false
    /**
     * Paging cursor sent to the server. A value of 0 means start from the first page, and each
     * successful response replaces it with the returned last_id.
     */
    private var lastId: Int = 0
    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than reassigned.
     */
    private var recurringList: java.util.ArrayList<PendingList> = ArrayList()
    private lateinit var recurringAdapter: RecurringRequestAdapter
    private lateinit var endlessScrollListener: EndlessScrollListener
    /**
     * Every bus-triggered refresh clears this flag, and no code here sets it back to true, so all
     * later loads of this instance run without the progress dialog.
     */
    private var showProgressDialog = true
    /**
     * Turns false once a page comes back empty, which stops scroll-driven loads until a refresh
     * sets it true again.
     */
    private var loadNextpage = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Registered here and unregistered in onDestroyView, so events arrive only while a view
        // exists and the message handler can use the views.
        GlobalBus.getBus().register(this)

        return inflater.inflate(R.layout.fragment_recurring_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        rv_recurring_requests.layoutManager = layoutManager
        rv_recurring_requests.addItemDecoration(DividerItemDecoration(rv_recurring_requests.context, DividerItemDecoration.VERTICAL))

        // The listener calls this as the user nears the end of the list. The page and count
        // arguments are ignored because lastId drives the paging.
        endlessScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {

                if (loadNextpage)
                    getRecurringServiceRequestWS()
            }
        }


        swipe_recurring_req.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark)
        swipe_recurring_req.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Resetting the cursor and clearing the list before fetching makes the response
                // replace the rows rather than append after stale ones. This listener reads
                // recurringAdapter, which is assigned further down but before any swipe can
                // happen.
                lastId = 0
                loadNextpage = true
                recurringList.clear()
                recurringAdapter.notifyDataSetChanged()
                getRecurringServiceRequestWS()
            }
        })

        rv_recurring_requests.addOnScrollListener(endlessScrollListener)

        // The adapter receives recurringList itself, so rows added in the response handler appear
        // after notifyDataSetChanged. The trailing lambda is empty, and taps are handled through
        // setOnItemClick below.
        recurringAdapter = RecurringRequestAdapter(requireActivity(), requireContext(), recurringList){

        }
        rv_recurring_requests.adapter = recurringAdapter

        // Covers the case where the visible hint was set before the view existed, when
        // setUserVisibleHint could not load because isVisible was still false.
        if (userVisibleHint) {
            if (!visibleToUser) {
                visibleToUser = true
                getRecurringServiceRequestWS()
            }
        }

        recurringAdapter.setOnItemClick(object : RecurringRequestAdapter.OnItemClick {
            override fun onItemClick(requested_id: Int, recurringList: PendingList) {

                if (Connectivity.isConnected(context)) {


                    // A task_status of end_accepted opens the completed detail with only the
                    // request id. Otherwise, a status equal to the localized in-progress string
                    // opens the in-progress screen, and anything else opens the recurring detail.
                    // Both of those receive the whole item as JSON under sendUpcomingDetails.
                    if (recurringList.task_status == "end_accepted") {

                        val completedRequestDetailFragment = CompletedRequestDetailFragment()

                        val bundle = Bundle()
                        bundle.putString("request_id", recurringList.request_id.toString())
                        completedRequestDetailFragment.arguments = bundle

                        // Uses add rather than replace, so this list stays underneath in
                        // frameContainer and shows again when the back stack is popped.
                        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                        fragmentTransaction?.add(R.id.frameContainer, completedRequestDetailFragment)?.addToBackStack(null)?.commit()
                    } else if (recurringList.status == getString(R.string.in_progress)) {

                        val inProgressServiceFragment = InProgressServiceFragment()

                        val bundle = Bundle()
                        bundle.putString("sendUpcomingDetails", Gson().toJson(recurringList))
                        inProgressServiceFragment.arguments = bundle

                        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                        fragmentTransaction?.add(R.id.frameContainer, inProgressServiceFragment)?.commit()

                    } else {

                        val recurringRequestDetailFragment = RecurringRequestDetailFragment()
                        val bundle = Bundle()
                        bundle.putString("sendUpcomingDetails", Gson().toJson(recurringList))
                        recurringRequestDetailFragment.arguments = bundle

                        val ft = activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                        ft?.add(R.id.frameContainer, recurringRequestDetailFragment)?.commit()
                    }
                } else KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
            }

        })

    }


    private fun getRecurringServiceRequestWS() {

        // When offline, no request is made and no dialog is shown. Only the swipe spinner is
        // stopped and a snackbar is shown.
        if (Connectivity.isConnected(context)) {
            if (showProgressDialog) {
                KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            }

            // The request runs on the io scheduler and results arrive on the main thread, where
            // the views and the list can be changed.
            getData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<GetPendingReqModel> {
                        override fun accept(model: GetPendingReqModel?) {
                            // The response can arrive after the fragment has left its activity.
                            // Returning early avoids touching views and resources that are no
                            // longer there.
                            if (!isAdded) return

                            model?.let {

                                if (it.status == AppConstants.SUCCESS) {

                                    KneebuUtils.dismissProgressDialog()
                                    swipe_recurring_req.isRefreshing = false
                                    recurringAdapter.notifyDataSetChanged()
                                    recurringList.addAll(model.data.list)
                                    recurringAdapter.notifyDataSetChanged()
                                    // Suppose the first call sends lastId 0 and gets rows back
                                    // with last_id 57. The next scroll load then sends 57. When a
                                    // page comes back empty, loadNextpage turns false and
                                    // scrolling stops fetching.
                                    lastId = model.data.last_id
                                    loadNextpage = !model.data.list.isEmpty()

                                    // The empty view depends on the adapter count after appending,
                                    // so it shows only when the whole list is empty, not when just
                                    // the latest page is.
                                    if (recurringAdapter.itemCount > 0) {
                                        KneebuUtils.dismissProgressDialog()
                                        rel_empty_list.visibility = View.GONE
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        rel_empty_list.visibility = View.VISIBLE
                                        txt_empty_view.text = KneebuUtils.getString(requireActivity(), getString(R.string.no_recurring_req_found))
                                    }

                                } else {
                                    // A non-success status keeps the current rows and cursor, so
                                    // the next load asks for the same page again.
                                    KneebuUtils.dismissProgressDialog()
                                    swipe_recurring_req.isRefreshing = false
                                    KneebuUtils.showSnackBar(it.message, activity)
                                }

                            }


                        }


                    }, object : Consumer<Throwable> {
                        // Network and parsing failures end here, and lastId is left unchanged.
                        override fun accept(throwable: Throwable?) {
                            if (!isAdded) return

                            KneebuUtils.dismissProgressDialog()
                            swipe_recurring_req.isRefreshing = false
                            Log.e("error", throwable.toString())
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                        }

                    })
        } else {
            swipe_recurring_req.isRefreshing = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }


    /**
     * Always asks for accepted requests of the recurring type, starting after lastId.
     */
    private fun getData(): Observable<GetPendingReqModel> {
        return APIServices().getApiInterface().getServiceRequest("accepted", lastId, "recurring")
    }


    /**
     * Loads only when the fragment is already visible and has not loaded yet. Hints that arrive
     * before the view exists are picked up in onViewCreated instead.
     */
    override fun setUserVisibleHint(isFragmentVisible: Boolean) {
        super.setUserVisibleHint(true)
        if (this.isVisible) {
            if (isFragmentVisible && !visibleToUser) {
                visibleToUser = true
                getRecurringServiceRequestWS()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in onCreateView, and a recreated view registers again.
        GlobalBus.getBus().unregister(this)
    }

    // Refresh all EventBus Refresh on Various Action
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {

        // Every recognised message does the same reset and reload without the progress dialog, and
        // any other message is ignored. Matching compares against localized string resources, so
        // the sender must post text equal to the resource in the current locale.
        if (activityFragmentMessage.message == getString(R.string.refresh_recurring_list)) {
            showProgressDialog = false
            lastId = 0
            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_tab_2_recurring)) {
            showProgressDialog = false
            lastId = 0

            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_recurring_notif_status)) {
            showProgressDialog = false
            lastId = 0

            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_recurring_list_after_end)) {
            showProgressDialog = false
            lastId = 0

            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            showProgressDialog = false

            lastId = 0

            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refesh_reject_recurring)) {
            showProgressDialog = false
            lastId = 0

            loadNextpage = true
            recurringList.clear()
            recurringAdapter.notifyDataSetChanged()
            getRecurringServiceRequestWS()
        }
    }
}
