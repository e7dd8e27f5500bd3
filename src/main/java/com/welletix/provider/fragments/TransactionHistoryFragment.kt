/*
 * Shows a paged, filterable list of the user's transactions and fetches each page from the server
 * through an Rx observable built from the current filter fields. A load can start in four ways:
 * the view is created while the fragment is already marked visible, the visible hint turns on, the
 * user swipes to refresh, or a filter event arrives on the event bus. The last three reset the
 * paging state before fetching. The scroll listener requests further pages while loadNextpage
 * holds, and each successful response appends rows to transList and advances lastId.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.TransactionHistoryAdapter
import com.welletix.provider.models.TransHistoryModel
import com.welletix.provider.models.TransList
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

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_transaction_list.*

import org.greenrobot.eventbus.Subscribe

class TransactionHistoryFragment : Fragment() {

    private lateinit var endlessScrollListener: EndlessScrollListener
    private lateinit var transHistoryAdapter: TransactionHistoryAdapter

    /**
     * Cursor sent as last_id. A value of 0 requests the first page, and each successful response
     * replaces it with the server's last_id.
     */
    private var lastId = 0
    /**
     * Becomes false once a successful response returns an empty list, which stops onLoadMore from
     * requesting more pages. Every full reload sets it back to true.
     */
    private var loadNextpage: Boolean = true
    /**
     * Makes the visibility-triggered first load run only once. This class sets it to true and
     * never clears it.
     */
    private var visibleToUser: Boolean = false
    private var transList: ArrayList<TransList> = arrayListOf()

    /**
     * Filter state defaults are no category (0), a price range of 0 to 100000, and empty dates. A
     * filter event overwrites all of them.
     */
    private var catID = 0
    private var minPrice = 0
    private var maxPrice = 100000
    private var startDate = ""
    private var toDate = ""
    private var menuItemFilter: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, and the
        // filter item would not appear.
        setHasOptionsMenu(true)
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_filter, menu)
        menuItemFilter = menu.findItem(R.id.menu_filter)
        menuItemFilter!!.setVisible(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration happens per view creation and is paired with the unregister in
        // onDestroyView, so the bus can only deliver filter events while a view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_transaction_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_my_earnings)
        val mLayoutManager = LinearLayoutManager(context)
        rv_transcation_list.layoutManager = mLayoutManager
        rv_transcation_list.addItemDecoration(
            DividerItemDecoration(
                rv_transcation_list.context,
                DividerItemDecoration.VERTICAL
            )
        )

        // The listener calls onLoadMore as the list nears its end. The page number it passes is
        // ignored because paging is driven by lastId.
        endlessScrollListener = object : EndlessScrollListener(mLayoutManager) {

            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                if (loadNextpage) {
                    getTransListWS()
                }
            }
        }

        swipe_trans_list.setColorSchemeResources(R.color.colorPrimaryDark,R.color.colorPrimaryDark,R.color.colorPrimaryDark,R.color.colorPrimaryDark)
        swipe_trans_list.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The cursor is reset and old rows are cleared before fetching, so the first page
                // is not appended after stale data.
                lastId = 0
                loadNextpage = true
                transList.clear()
                transHistoryAdapter.notifyDataSetChanged()
                getTransListWS()
            }
        })


        rv_transcation_list.addOnScrollListener(endlessScrollListener)
        // The adapter is built over transList, which is the list the response handler fills. The
        // item callback does nothing.
        transHistoryAdapter = TransactionHistoryAdapter(requireContext(), transList) {}
        rv_transcation_list.adapter = transHistoryAdapter

        // This covers the case where the fragment is already visible when its view is built, since
        // setUserVisibleHint only loads while isVisible is true.
        if (userVisibleHint && !visibleToUser) {
            visibleToUser = true
            getTransListWS()
        }
    }

    /**
     * Runs one page request with the current lastId and filters. The work is subscribed on the IO
     * scheduler and observed on the main thread, so the callbacks below can touch views.
     */
    private fun getTransListWS() {
        if(Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

            getData().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<TransHistoryModel> {
                    override fun accept(model: TransHistoryModel?) {
                        // The response can arrive after the fragment is detached or its view is
                        // destroyed. Touching views or requireActivity() then would throw.
                        if (view == null) {
                            return
                        }
                        model?.let {
                            if (model.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                swipe_trans_list.isRefreshing = false
                                transHistoryAdapter.notifyDataSetChanged()
                                // For example, if a page of 10 rows arrives with last_id 57, the
                                // list grows by 10 and the next request sends last_id=57. An empty
                                // page sets loadNextpage to false.
                                transList.addAll(model.data.list)
                                transHistoryAdapter.notifyDataSetChanged()
                                lastId = model.data.last_id
                                loadNextpage = model.data.list.isNotEmpty()
                                // The empty-state panel is checked against the whole accumulated
                                // list, so it appears only when no rows have been loaded at all.
                                if(transList.isEmpty()){
                                    rel_empty_list.visibility = View.VISIBLE
                                    txt_empty_view.text = KneebuUtils.getString(requireActivity(), getString(R.string.no_trans_list_found))

                                } else{
                                    rel_empty_list.visibility = View.GONE

                                }
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                swipe_trans_list.isRefreshing = false
                                KneebuUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    // Network or parsing failures end up here. The code stops the spinner and
                    // dialog and shows a generic error.
                    override fun accept(e: Throwable?) {
                        if (view == null) {
                            return
                        }
 Log.e("error", e.toString())
                        KneebuUtils.dismissProgressDialog()
                        swipe_trans_list.isRefreshing = false
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })

        }else{
            // When offline no request is made, and only the refresh spinner is stopped.
            swipe_trans_list.isRefreshing = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(),getString(R.string.err_network_response)),activity)
        }

    }

    /**
     * Builds the string query map for one request. For example, with catID 3, prices 10 and 500,
     * lastId 0 and an empty startDate, the map holds type=list, last_id=0, category_id=3,
     * start_price=10 and end_price=500, plus end_date, but no start_date key.
     */
    private fun getData(): Observable<TransHistoryModel> {
        val api = APIServices()
        val queryMap = HashMap<String, String>()
        queryMap["type"] = "list"
        queryMap["last_id"] = lastId.toString()
        queryMap["category_id"] = catID.toString()
        queryMap["end_date"] = toDate
        queryMap["start_price"] = minPrice.toString()
        queryMap["end_price"] = maxPrice.toString()

        if(catID != 0){
            queryMap["category_id"] = catID.toString()
        }
        // start_date is sent only when a start date has been chosen.
        if (!startDate.equals("")) {
            queryMap["start_date"] = startDate
        }
        if (!toDate.equals("")) {
            queryMap["end_date"] = toDate
        }
        return api.getApiInterface().getTransHistoryDetail(queryMap)
    }

    /**
     * The first time the fragment becomes visible while already shown, this reloads the list from
     * page one. When isVisible is false, the load is left to onViewCreated.
     */
    override fun setUserVisibleHint(isFragmentVisible: Boolean) {
        super.setUserVisibleHint(true)
        if (this.isVisible) {
            if (isFragmentVisible && !visibleToUser) {
                visibleToUser = true
                lastId = 0
                loadNextpage = true
                transList.clear()
                transHistoryAdapter.notifyDataSetChanged()
                getTransListWS()
            }
        }
    }

    /**
     * Receives filter data from the bus. It acts only when the event's message matches the
     * send_filter_data string, then stores the new filters and reloads from the first page.
     */
    @Subscribe
    fun message(eventData: Events.EventToSendFilterData) {

        if (eventData.message == getString(R.string.send_filter_data)) {
            catID = eventData.catID
            minPrice = eventData.minPrice.toInt()
            maxPrice = eventData.maxPrice.toInt()
            startDate = eventData.startDate
            toDate = eventData.toDate
            lastId = 0
            loadNextpage = true
            transList.clear()
            transHistoryAdapter.notifyDataSetChanged()
            getTransListWS()
        }
    }

    /**
     * Unregisters from the bus so that no filter event reaches this fragment after its views are
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }


}
