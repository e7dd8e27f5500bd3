/*
 * Shows a paged, pull-to-refresh list of the provider's accepted, non-recurring service requests
 * and opens a detail screen for a tapped row. onViewCreated wires the RecyclerView, the scroll
 * listener, the swipe layout and an adapter over the shared acceptedList.
 * getUpcomingServiceRequestWS fetches one page through getData on an IO thread and appends it on
 * the main thread. lastId and loadNextpage carry the paging cursor between calls. Swipe refresh
 * and the event-bus refresh messages each reset that state and clear the list before fetching
 * again, and bus registration spans from onCreateView to onDestroyView.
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
import com.google.gson.Gson
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.UpcomingRequestAdapter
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
import kotlinx.android.synthetic.main.fragment_upcoming_requests.view.*
import org.greenrobot.eventbus.Subscribe

class UpcomingRequestsFragment : Fragment() {

    /**
     * Created in onViewCreated around the same layout manager the list uses; its onLoadMore
     * fetches only while loadNextpage is true.
     */
    private lateinit var endlessScrollListener: EndlessScrollListener
    /**
     * Built over acceptedList itself, so edits to that list appear once notifyDataSetChanged is
     * called.
     */
    private lateinit var upComingReqAdapter: UpcomingRequestAdapter
    /**
     * Paging cursor sent to the server: 0 requests the first page, and after each successful
     * response it holds data.last_id.
     */
    private var lastId = 0
    /**
     * Makes the first load run once, whether onViewCreated or setUserVisibleHint reaches it first.
     */
    private var visibleToUser = false
    /**
     * Turned false when a page comes back empty, which makes onLoadMore do nothing; every refresh
     * path sets it back to true.
     */
    private var loadNextpage = true
    /**
     * Starts true; most refresh messages set it false, so later fetches reload without the modal
     * progress dialog.
     */
    private var showProgressDialog = true

    /**
     * Backing list shared with the adapter: pages are appended to it and refreshes clear it.
     */
    private var acceptedList: java.util.ArrayList<PendingList> = arrayListOf()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered before the view exists and unregistered in onDestroyView.
        GlobalBus.getBus().register(this)

        return inflater.inflate(R.layout.fragment_upcoming_requests, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same manager is handed to the endless scroll listener, so both observe one scroll
        // position.
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().rv_upcoming_requests.layoutManager = linearLayoutManager

        val dividerItemDecoration =
            DividerItemDecoration(requireView().rv_upcoming_requests.context, DividerItemDecoration.VERTICAL)
        requireView().rv_upcoming_requests.addItemDecoration(dividerItemDecoration)


        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            // page and totalItemsCount are ignored because the request position comes from lastId.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (loadNextpage)
                    getUpcomingServiceRequestWS()
            }
        }


        requireView().swipe_upcoming_req.setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        )

        //Pull to refresh functionality
        requireView().swipe_upcoming_req.setOnRefreshListener {
            // Resetting the cursor and emptying the list first makes the fetched page replace the
            // old rows rather than append to them.
            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }


        requireView().rv_upcoming_requests.addOnScrollListener(endlessScrollListener)


        // The refresh listener above reads this adapter only when a swipe happens, so creating it
        // after that listener is attached still works.
        upComingReqAdapter =
            UpcomingRequestAdapter(requireActivity(), requireContext(), acceptedList) {}
        requireView().rv_upcoming_requests.adapter = upComingReqAdapter

        // If this fragment is already the visible tab when its view is built, load now; otherwise
        // setUserVisibleHint starts the first load.
        if (userVisibleHint && !visibleToUser) {
            visibleToUser = true
            getUpcomingServiceRequestWS()
        }


        // Picks the detail screen from the tapped item's status; nothing opens while offline.
        upComingReqAdapter.setOnItemClick(object : UpcomingRequestAdapter.OnItemClick {
            override fun onItemClick(requested_id: Int, upComingList: PendingList) {

                if (Connectivity.isConnected(context)) {

                    when {
                        // task_status is tested first, so an end_accepted item opens the completed
                        // screen even if its status also reads in progress. Only the request id is
                        // passed, as a string.
                        upComingList.task_status == "end_accepted" -> {
                            val completedRequestDetailFragment = CompletedRequestDetailFragment()
                            val bundle = Bundle()
                            bundle.putString("request_id", upComingList.request_id.toString())
                            completedRequestDetailFragment.arguments = bundle
                            activity?.supportFragmentManager?.beginTransaction()?.add(
                                R.id.frameContainer,
                                completedRequestDetailFragment
                            )?.addToBackStack(null)?.commit()

                        }

                        // The whole PendingList is serialised to JSON under "sendUpcomingDetails"
                        // for the in-progress screen.
                        upComingList.status == getString(R.string.in_progress) -> {
                            val inProgressServiceFragment = InProgressServiceFragment()
                            val bundle = Bundle()
                            val mygson = Gson()
                            val inputsString = mygson.toJson(
                                upComingList
                            )

                            bundle.putString("sendUpcomingDetails", inputsString)
                            inProgressServiceFragment.arguments = bundle


                            // add, not replace, keeps this list under the new screen, and the back
                            // stack entry lets back return to it.
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.add(R.id.frameContainer, inProgressServiceFragment)?.commit()
                        }

                        else -> {
                            // Every other item opens the upcoming detail screen with the same JSON
                            // payload and key.
                            val upcomingRequestDetailFragment = UpcomingRequestDetailFragment()
                            val bundle = Bundle()
                            val mygson = Gson()
                            val inputsString = mygson.toJson(
                                upComingList
                            )

                            bundle.putString("sendUpcomingDetails", inputsString)
                            upcomingRequestDetailFragment.arguments = bundle


                            activity?.supportFragmentManager?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.add(R.id.frameContainer, upcomingRequestDetailFragment)?.commit()

                        }
                    }//when
                } else {
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(
                            requireActivity(),
                            getString(R.string.err_network_response)
                        ), activity
                    )
                }
            }

        })
    }

    /**
     * Loads the page after lastId and appends it. context is cast to DrawerActivity, so the
     * fragment must be hosted by that activity.
     */
    private fun getUpcomingServiceRequestWS() {


        if (Connectivity.isConnected(context as DrawerActivity)) {

            // Refresh events can turn the dialog off; the swipe indicator then gives the only
            // feedback.
            if (showProgressDialog)
                KneebuUtils.showProgressDialog(
                    activity as DrawerActivity,
                    context as DrawerActivity,
                    true
                )


                // The network call runs on the IO scheduler, and results come back on the main
                // thread because the callbacks touch views.
                getData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { model ->


                            if (!isAdded) {
                                // Drops results that arrive after the fragment is detached, since
                                // requireView and getString would throw then.
                                return@subscribe
                            }

                            if (model != null) {
                                if (model.status == AppConstants.SUCCESS) {
                                    KneebuUtils.dismissProgressDialog()
                                    requireView().swipe_upcoming_req.isRefreshing = false

                                    upComingReqAdapter.notifyDataSetChanged()
                                    acceptedList.addAll(model.data.list)
                                    upComingReqAdapter.notifyDataSetChanged()


                                    // The next fetch resumes from this id: if a page returns
                                    // last_id 20, the following getData call sends 20.
                                    lastId = model.data.last_id
                                    // An empty page ends paging. For example, a response with zero
                                    // items sets this false, and scrolling fetches nothing until a
                                    // refresh resets it.
                                    loadNextpage = model.data.list.isNotEmpty()

                                    // Toggles the empty-state view from the adapter's item count
                                    // after the append.
                                    if (upComingReqAdapter.itemCount > 0) {
                                        KneebuUtils.dismissProgressDialog()
                                        requireView().rel_empty_list.visibility = View.GONE
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        requireView().rel_empty_list.visibility = View.VISIBLE
                                        requireView().txt_empty_view.text = KneebuUtils.getString(
                                            requireActivity(),
                                            getString(R.string.no_upcoming_req_found)
                                        )
                                    } //else
                                } else {
                                    // A non-success status stops both indicators and shows the
                                    // server's message; the list and cursor stay unchanged.
                                    KneebuUtils.dismissProgressDialog()
                                    requireView().swipe_upcoming_req.isRefreshing = false
                                    KneebuUtils.showSnackBar(model.message, activity)
                                }
                            }
                        },
                        { error ->
                            if (isAdded) {

                                // A failed request leaves the list and cursor as they were, so a
                                // refresh or further scroll can retry.
                                KneebuUtils.dismissProgressDialog()
                                requireView().swipe_upcoming_req.isRefreshing = false
                                Log.e("error", error.toString())
                                KneebuUtils.showSnackBar(
                                    KneebuUtils.getString(
                                        requireActivity(),
                                        getString(R.string.something_went_wrong)
                                    ), activity
                                )
                            }
                        })


        } else {
            // Offline: no dialog was shown, so only the swipe indicator needs stopping.
            requireView().swipe_upcoming_req.isRefreshing = false
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )

        }
    }


    /**
     * lastId is read at call time, so callers must set the cursor before calling. The request asks
     * for "accepted" items of type "non_recurring".
     */
    private fun getData(): Observable<GetPendingReqModel> {
        return APIServices().apiInterface.getServiceRequest(
            "accepted",
            lastId,
            "non_recurring"
        )
    }


    /**
     * Once the view is attached, isVisible is true, so this starts the first load when the tab
     * becomes visible; earlier calls are left to onViewCreated.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(true)
        if (isVisible && visible) {
            if (!visibleToUser) {
                visibleToUser = true

                getUpcomingServiceRequestWS()
            }
        }
    }



    /**
     * Matches the message text against string resources. Each known message resets paging, clears
     * the list and reloads; unmatched messages are ignored. Every branch except
     * refresh_tab_1_accepted also turns the progress dialog off, and that branch keeps the current
     * setting.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {

        if (activityFragmentMessage.message == getString(R.string.refresh_progress)) {
            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }

        else if (activityFragmentMessage.message == getString(R.string.refresh_after_start_service)) {
            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }

        else if (activityFragmentMessage.message == getString(R.string.refresh_accepted_notif_status)) {
            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }

        else if (activityFragmentMessage.message == getString(R.string.refresh_after_accept_req)) {
            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }

        else if (activityFragmentMessage.message == getString(R.string.refresh_tab_1_accepted)) {

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }

        else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {

            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }
    }



    /**
     * Handles the second event type, reacting only to refresh_upcoming_List with a silent reset
     * and reload.
     */
    @Subscribe
    fun message(eventData: Events.FragmentActivityMessageWithOutProgress) {
        if (eventData.message == getString(R.string.refresh_upcoming_List)) {

            showProgressDialog = false

            lastId = 0
            loadNextpage = true

            acceptedList.clear()
            upComingReqAdapter.notifyDataSetChanged()
    
            getUpcomingServiceRequestWS()
        }
    }




    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView, so no bus event reaches this fragment once
        // its view is gone.
        GlobalBus.getBus().unregister(this)
    }



}
