/*
 * Shows the provider's total earnings as a list of rows plus a headline total. The list and total
 * are fetched from the API once per fragment instance, the first time the fragment is both created
 * and visible. onViewCreated and setUserVisibleHint can each start that load, and the
 * visibleToUser flag decides which one does. The request runs on the io scheduler and its results
 * are applied on the main thread, with a progress dialog shown before the call. The fragment
 * listens on the event bus between onCreateView and onDestroyView so it can refresh its title.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.TotalEarningAdapter
import com.welletix.provider.models.EarningList
import com.welletix.provider.models.TotalEarningsModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TotalEarningsFragment : Fragment() {
    /**
     * One-way latch for the single load. It is set to true just before getTransListWS runs and is
     * never reset, so a recreated view reuses the rows already loaded.
     */
    private var visibleToUser: Boolean = false
    /**
     * The adapter is given this same list instance. Responses are appended to it and never
     * cleared, and the adapter only picks up changes after notifyDataSetChanged.
     */
    private var transEarningList: ArrayList<EarningList> = ArrayList()
    private lateinit var transHistoryAdapter: TotalEarningAdapter

    /**
     * Sent as the second argument of the earnings request. Nothing in this class changes it from
     * 0.
     */
    private var lastId: Int = 0

    /**
     * Description: Registers this fragment on the event bus and inflates its layout
     *
     * @return the view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration runs each time the view is created and is undone in onDestroyView, so the
        // two stay paired across view recreation.
        if (!EventBus.getDefault().isRegistered(this)) {
            GlobalBus.getBus().register(this)
        }
        return inflater.inflate(R.layout.fragment_total_earnings, container, false)
    }

    /**
     * Description: UI Layout will be prepared in this function to inflate after costructuring the fragment
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view)
            .setCheckedItem(R.id.nav_my_earnings)
        // The divider takes the layout manager's orientation, so separators follow the vertical
        // row layout.
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_total_earnings).layoutManager = linearLayoutManager
        val dividerItemDecoration =
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.rv_total_earnings).context,
                linearLayoutManager.orientation
            )
        requireView().findViewById<RecyclerView>(R.id.rv_total_earnings)
            .addItemDecoration(dividerItemDecoration)

        // The empty lambda means tapping a row does nothing here.
        transHistoryAdapter = TotalEarningAdapter(requireContext(), transEarningList) {

        }
        requireView().findViewById<RecyclerView>(R.id.rv_total_earnings).adapter = transHistoryAdapter

        /**
         * Check for visibility of current loaded fragment to load the transaction list from API
         */
        if (userVisibleHint && !visibleToUser) {
            // Setting the flag first stops a later setUserVisibleHint(true) from starting a second
            // request.
            visibleToUser = true
            getTransListWS()
        }
    }

    /**
     * Description: Init views
     *
     */
    private fun initView() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_total_earning_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.total_earnings))
    }

    /**
     * Description: Function of to show earnings list
     *
     */
    private fun getTransListWS() {
        if (Connectivity.isConnected(activity)) {
            // The dialog is dismissed in the success, failure-status and error branches below.
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

            // The network call runs on io and the callbacks run on the main thread because they
            // update views. The early return skips all UI work if the view was destroyed before
            // the response arrived.
            getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { transResult ->
                        if (view == null) return@subscribe
                        if (transResult != null) {
                            // Any status other than AppConstants.SUCCESS shows the server's
                            // message in a snackbar and leaves the list unchanged.
                            if (transResult.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // A null list still updates the total below. The existing rows are
                                // kept and only refreshed.
                                if (transResult.data.list != null) {
                                    transEarningList.addAll(transResult.data.list)
                                }
                                transHistoryAdapter.notifyDataSetChanged()

                                /*Getting current user data*/
                                val user = KneebuProviderApplication.getLoggedInUser(
                                    KneebuProviderApplication.getPref()
                                )
                                // If no local currency value is stored, total_earning is shown as
                                // returned. Otherwise it is converted with
                                // getTheLocalCurrencyValue and formatted with getInDecimalPoint.
                                // Both paths use the user's currency_symbol and the dollar_price
                                // format.
                                val currency = KneebuProviderApplication.getLocalCurrencyValue(
                                    KneebuProviderApplication.getPref())
                                if (TextUtils.isEmpty(currency)) {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_total_earnings).text =
                                        getString(
                                            R.string.dollar_price,
                                            user.currency_symbol,
                                            transResult.data.total_earning
                                        )
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_total_earnings).text =
                                        getString(
                                            R.string.dollar_price,
                                            user.currency_symbol,
                                            KneebuUtils.getInDecimalPoint(
                                                KneebuUtils.getTheLocalCurrencyValue(
                                                    transResult.data.total_earning.toDouble(),
                                                    currency
                                                )
                                            )
                                        )
                                }

                                // The list is hidden when no rows exist after appending, for
                                // example when the first response carries an empty or null list.
                                if (transEarningList.isEmpty()) {
                                    requireView().findViewById<RecyclerView>(R.id.rv_total_earnings).visibility =
                                        View.GONE
                                } else {
                                    requireView().findViewById<RecyclerView>(R.id.rv_total_earnings).visibility =
                                        View.VISIBLE
                                }
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    transResult.message,
                                    activity
                                )
                            }
                        }
                    }
                ) { error ->
                    if (isAdded) {
                        // Checking isAdded first matters because requireActivity throws once the
                        // fragment is detached, which can happen before a slow error arrives.
                        Log.e("error", error.toString())
                        KneebuUtils.dismissProgressDialog()
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                }
        } else {
            // When there is no connection only a snackbar appears, and the flag stays true, so the
            // fragment does not retry by itself.
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                activity
            )
        }
    }

    /**
     * Description: Function to create service call for total earnings
     *
     * @return the service call
     */
    private fun getData(): Observable<TotalEarningsModel> {
        // Builds the request as a cold Observable, so nothing is sent until getTransListWS
        // subscribes.
        return APIServices().getApiInterface().getTotalEarnings("sum", lastId)
    }

    /**
     * Description: Loads the earnings list the first time the fragment becomes visible
     */
    override fun setUserVisibleHint(isFragmentVisible: Boolean) {
        super.setUserVisibleHint(true)
        // The isVisible check makes this a no-op before the fragment is shown. In that case
        // onViewCreated performs the load through userVisibleHint instead.
        if (this.isVisible) {
            if (isFragmentVisible && !visibleToUser) {
                visibleToUser = true
                getTransListWS()
            }
        }
    }

    /**
     * For interaction between activity and fragment using subscribe event in both of them
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // The message is compared with a localized string resource. Only that message re-runs
        // initView, which re-reads the title text.
        if (activityFragmentMessage.message == getString(R.string.refresh_after_change_user_model)) {
            initView()
        }
    }

    /**
     * Unregisters this fragment from the event bus when its view is destroyed
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here pairs with the registration in onCreateView, so a destroyed view
        // never receives bus events.
        GlobalBus.getBus().unregister(this)
    }
}
