/*
 * Shows a paged list of completed service requests in a pull-to-refresh RecyclerView and opens a
 * detail screen when one is tapped. Pages are fetched by getCompletedServiceRequestWS, which calls
 * getData on an IO thread, appends the returned items to completedList on the main thread and
 * keeps the returned last_id as the cursor for the next call. The scroll listener, the swipe
 * gesture, the visibility hint and event-bus messages all start loads. Every reset path zeroes
 * lastId, re-enables paging and clears the list before fetching again. The fragment registers on
 * the event bus when its view is created and unregisters when the view is destroyed.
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
import com.welletix.provider.adapters.CompletedRequestAdapter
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
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_completed_requests.view.*
import org.greenrobot.eventbus.Subscribe

class CompletedRequestsFragment : Fragment() {

    /**
     * Set from each successful response: it becomes false once a page comes back empty, which
     * stops the scroll listener from requesting more, and the reset paths set it back to true.
     */
    private var loadNextpage: Boolean = true
    /**
     * Guards the first load so that onViewCreated and setUserVisibleHint together start it at most
     * once; nothing here sets it back to false.
     */
    private var visibleToUser: Boolean = false
    /**
     * Cursor passed to the server; each successful response replaces it with data.last_id, so a
     * page ending with last_id 57 makes the next call pass 57, and the reset paths set it to 0
     * before refetching.
     */
    private var lastId = 0
    /**
     * Only the refund and language refresh messages set this to false, and nothing sets it back,
     * so later loads in this instance show no progress dialog.
     */
    private var showProgressDialog = true
    private lateinit var endlessScrollListener: EndlessScrollListener
    private lateinit var completedAdapter: CompletedRequestAdapter
    /**
     * Passed to the adapter when it is created; every change made to it here is followed by
     * notifyDataSetChanged.
     */
    private var completedList = ArrayList<PendingList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so message() only receives events
        // while the view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_completed_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().rv_completed_service_requests.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(requireView().rv_completed_service_requests.context,
            DividerItemDecoration.VERTICAL)
        requireView().rv_completed_service_requests.addItemDecoration(dividerItemDecoration)

        /**
         * Endless Scroll Listener for Recycler View for Pagination
         */
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            // Calls are ignored once loadNextpage is false, so an empty page ends paging until a
            // reset.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                if (loadNextpage) {
                    getCompletedServiceRequestWS()
                }
            }
        }

        requireView().swipe_completed_req.setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark)

        requireView().swipe_completed_req.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Resetting the cursor, re-enabling paging and clearing the list before the fetch
                // makes the refresh reload from the start instead of appending to the old rows.
                lastId = 0
                loadNextpage = true
                completedList.clear()
                completedAdapter.notifyDataSetChanged()
                getCompletedServiceRequestWS()
            }
        })

        requireView().rv_completed_service_requests.addOnScrollListener(endlessScrollListener)
        completedAdapter = CompletedRequestAdapter(requireActivity(), requireContext(), completedList) {}
        requireView().rv_completed_service_requests.adapter = completedAdapter

        // setUserVisibleHint only loads when isVisible is true, so when the hint arrives before
        // the view exists, the first load for an already visible tab starts here instead.
        if (userVisibleHint && !visibleToUser) {
            visibleToUser = true
            getCompletedServiceRequestWS()
        }

        completedAdapter.setOnItemClick(object : CompletedRequestAdapter.OnItemClick {
            // Only the request id goes into the arguments, as a string under "request_id"; the
            // detail fragment is added over frameContainer and put on the back stack, so Back
            // returns to this list.
            override fun onItemClick(requested_id: Int, completedList: PendingList) {
                val completedRequestDetailFragment = CompletedRequestDetailFragment()
                val bundle = Bundle()
                val gson = Gson()
                gson.toJson(completedList)

                bundle.putString("request_id", requested_id.toString())
                completedRequestDetailFragment.arguments = bundle
                activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                    ?.add(R.id.frameContainer, completedRequestDetailFragment)?.commit()
            }
        })
    }

    private fun getCompletedServiceRequestWS() {

        // When offline, no request is made; only the refresh spinner is stopped and a network
        // error snackbar is shown.
        if (Connectivity.isConnected(context)) {
            if (showProgressDialog) {
                KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            }

            getData().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    if (response != null) {
                        if (response.status == AppConstants.SUCCESS) {

                            KneebuUtils.dismissProgressDialog()
                            requireView().swipe_completed_req.isRefreshing = false



                            completedAdapter.notifyDataSetChanged()
                            // New items are appended after the existing ones, so pages accumulate
                            // until a reset clears the list.
                            completedList.addAll(response.data.list)
                            completedAdapter.notifyDataSetChanged()

                            lastId = response.data.last_id
                            // An empty page means there is no more data: a reply with zero items
                            // sets this to false, and onLoadMore then does nothing.
                            loadNextpage = response.data.list.isNotEmpty()

                            // Counts every loaded row, not just this page, so the empty view
                            // appears only when the whole list is empty.
                            if (completedAdapter.itemCount > 0) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().rel_empty_list.visibility = View.GONE
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                requireView().rel_empty_list.visibility = View.VISIBLE
                                requireView().txt_empty_view.text = KneebuUtils.getString(requireActivity(), getString(R.string.no_completed_req_found))
                            }

                        } else {
                            // A non-success status shows the server message but leaves the list,
                            // lastId and loadNextpage unchanged.
                            KneebuUtils.dismissProgressDialog()
                            requireView().swipe_completed_req.isRefreshing = false
                            KneebuUtils.showSnackBar(response.message, activity)
                        }
                    }

                }, { throwable ->
                    if (isAdded) {
                        KneebuUtils.dismissProgressDialog()
                        requireView().swipe_completed_req.isRefreshing = false
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    }
                })
        } else {
            requireView().swipe_completed_req.isRefreshing = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    private fun getData(): Observable<GetPendingReqModel> {
        // The status "completed" and type "non_recurring" are fixed; only lastId changes between
        // calls.
        return APIServices().apiInterface.getServiceRequest("completed", lastId, "non_recurring")
    }

    /**
     * Loads only when the fragment is already visible and has not loaded yet; the base class is
     * always passed true, whatever value arrives.
     */
    override fun setUserVisibleHint(isFragmentVisible: Boolean) {
        super.setUserVisibleHint(true)
        if (this.isVisible) {
            if (isFragmentVisible && !visibleToUser) {
                visibleToUser = true
                getCompletedServiceRequestWS()
            }
        }
    }

    /**
     * Each of the four recognised messages clears the list and reloads from lastId 0, and the
     * refund and language messages also turn off the progress dialog. Messages that match none of
     * them are ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_completed_notif_status)) {
            lastId = 0
            loadNextpage = true
            completedList.clear()
            completedAdapter.notifyDataSetChanged()
            getCompletedServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_after_refund)) {
            showProgressDialog = false
            lastId = 0
            loadNextpage = true
            completedList.clear()
            completedAdapter.notifyDataSetChanged()
            getCompletedServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_tab_3_completed)) {
            lastId = 0
            loadNextpage = true
            completedList.clear()
            completedAdapter.notifyDataSetChanged()
            getCompletedServiceRequestWS()
        } else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            showProgressDialog = false
            lastId = 0
            loadNextpage = true
            completedList.clear()
            completedAdapter.notifyDataSetChanged()
            getCompletedServiceRequestWS()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onCreateView.
        GlobalBus.getBus().unregister(this)
    }
}
