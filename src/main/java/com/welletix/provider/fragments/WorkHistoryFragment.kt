/*
 * Shows the work history entries for one request. When the view is created, the fragment sets its
 * titles and fetches the history for the "request_id" argument on an IO thread. On the main thread
 * it appends the results to a list shared with the adapter, then switches between the list layout
 * and the empty-state layout. Tapping an entry's detail action opens ViewDetailsFragment with both
 * the request id and that entry's history id. The fragment registers on GlobalBus in onCreateView
 * and unregisters in onDestroyView, and it reapplies its titles when a refresh-language message
 * arrives.
 */
package com.welletix.provider.fragments

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.WorkHistoryAdapter
import com.welletix.provider.models.HistoryList
import com.welletix.provider.models.WorkHistoryResponse
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class WorkHistoryFragment : Fragment() {

    /**
     * The adapter holds this same list instance, and the response handler appends to it and then
     * notifies the adapter, so the list is filled in place rather than reassigned.
     */
    private var workHistoryList = ArrayList<HistoryList>()

    private lateinit var workHistoryAdapter: WorkHistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This pairs with the unregister in onDestroyView, so bus messages are only handled while
        // the view exists.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_recurring_service_history, container, false)
    }

    @SuppressLint("CutPasteId")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView dereferences view!!, which is only available once onCreateView has returned, so
        // it has to run here.
        initView()
        // A fragment without arguments throws at this point, and a missing key gives 0, which is
        // still sent as the request id.
        val requestId = arguments!!.getInt("request_id",0)
        // The request starts before the adapter below is assigned, but its result is delivered
        // through the main-thread scheduler, so the handler runs only after this method has
        // finished and the adapter exists.
        getWorkHistory(requestId)
        val layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.rv_work_history).layoutManager = layoutManager
        workHistoryAdapter =
                WorkHistoryAdapter(requireActivity(), requireContext(),
                        workHistoryList) {}
        view.findViewById<RecyclerView>(R.id.rv_work_history).adapter = workHistoryAdapter
        workHistoryAdapter.setOnItemClick(object : WorkHistoryAdapter.OnItemClick {
            override fun onViewDetailClick(history_id: Int) {
                var fragment = ViewDetailsFragment()
                val bundle = Bundle()
                bundle.putInt("request_id", requestId)
                bundle.putInt("send_history_id", history_id)
                // The details fragment is added on top and put on the back stack rather than
                // replacing this one, so this view and its bus registration remain while the
                // details are shown.
                fragment.arguments = bundle
                (context as DrawerActivity).supportFragmentManager?.beginTransaction()
                        ?.addToBackStack(null)
                        ?.add(R.id.frameContainer, fragment)?.commit()
            }

        })
    }

    private fun initView() {
        view!!.findViewById<AppCompatTextView>(R.id.toolbar_title)
                .text = KneebuUtils.getString(requireActivity(), getString(R.string.work_duration_history))
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history_title)
                .text = KneebuUtils.getString(requireActivity(), getString(R.string.work_duration_history))
    }

    private fun getWorkHistory(requested_id: Int) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            getWorkHistoryData(requested_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<WorkHistoryResponse> { response ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded)
                            return@Consumer
                        if (response != null) {
                            KneebuUtils.dismissProgressDialog()
                            if (response.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                workHistoryList.addAll(response.data.list)
                                workHistoryAdapter.notifyDataSetChanged()
                            }
                            // Visibility follows the adapter's item count, not the status. For
                            // example, a non-success status with nothing loaded shows
                            // rel_empty_list.
                            if (workHistoryAdapter.itemCount > 0) {
                                view!!.findViewById<LinearLayout>(R.id.llr_work_history).visibility = View.VISIBLE
                                view!!.findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE
                            } else {
                                view!!.findViewById<LinearLayout>(R.id.llr_work_history).visibility = View.GONE
                                view!!.findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                            }
                        }
                    }, Consumer { e ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", e.toString())
                        // The dialog is dismissed and the error is logged before this check, so
                        // both happen even after detach. Only the snackbar needs an attached
                        // activity.
                        if (!isAdded)
                            return@Consumer
                        KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            // When offline, no request is made and neither layout is toggled.
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * This returns the Observable without subscribing to it; getWorkHistory picks the threads and
     * subscribes.
     */
    private fun getWorkHistoryData(request_id: Int): Observable<WorkHistoryResponse> = APIServices().apiInterface.getRecurringHistory(request_id)

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // The incoming message is compared with a localized string, and a match refreshes only the
        // titles, not the list.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }

}
