/*
 * Shows the details of one recurring service visit: customer, times, duration, payment breakdown,
 * tip, promo code and refund state. When the view is created, setViews fills the static titles,
 * then getWorkHistoryDetails fetches the record by the request and history ids in the arguments.
 * On success, the record is stored in viewDetailList and initViews copies it into the layout and
 * wires the call and chat icons. The fragment is registered on the global bus while its view
 * exists, so a language-refresh message re-runs setViews.
 */
package com.welletix.provider.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.models.CompleteList
import com.welletix.provider.models.GetCompleteListModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

/**
 * Reads its ids from the arguments bundle and must sit inside a DrawerActivity, because the
 * progress dialog and the chat screen both cast the host to that type.
 */
class ViewDetailsFragment : Fragment() {

    /**
     * These three ids are copied from the loaded record in initViews as strings; until then they
     * stay null.
     */
    private var requestIdToRate : String? = null
    private var userIdToRate : String? = null
    private var catIdToRate : String? = null
    /**
     * Assigned only in the success callback of getWorkHistoryDetails, just before initViews runs,
     * so every read of it, including those inside click listeners, happens after the record has
     * arrived.
     */
    private lateinit var viewDetailList: CompleteList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration here pairs with unregistering in onDestroyView, so message(), which calls
        // requireView(), is only delivered while a view exists.
        GlobalBus.getBus().register(this)
         return inflater.inflate(R.layout.fragment_recurring_view_details_service, container, false)
    }

    /**
     * The title labels must be set before the fetch starts, since initViews only fills values and
     * leaves the titles as setViews wrote them.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
        // The arguments bundle must be present or the double-bang throws; a missing key falls back
        // to 0 and is still sent to the server.
        getWorkHistoryDetails(arguments!!.getInt("request_id",0),arguments!!.getInt("send_history_id",0))
        // Until the record loads, the phone icon opens the dialer with a fixed number; initViews
        // later replaces this listener with one built from the customer's own country code and
        // phone.
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + "+911234567890")
            startActivity(intent)
        }
    }

    /**
     * Sets only labels, never data, so it can be called again at any time the view exists; the bus
     * handler relies on this to relabel the screen in place.
     */
    private fun setViews() {
        // Each title goes through KneebuUtils.getString with the activity rather than being set
        // straight from the resource, and every later call repeats that lookup.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.customer_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_detail_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.service_details))
        requireView().findViewById<AppCompatTextView>(R.id.txt_cat_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.category))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.end_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.duration))
        requireView().findViewById<AppCompatTextView>(R.id.txt_payment_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.payment_detail))
        requireView().findViewById<AppCompatTextView>(R.id.txt_labour_cost_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.laborcost))
        requireView().findViewById<AppCompatTextView>(R.id.txt_other_cost_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.othercost))
        requireView().findViewById<AppCompatTextView>(R.id.txt_customer_paid_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.amt_paid))
        requireView().findViewById<AppCompatTextView>(R.id.txt_kneebu_fee_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.kneebu_service_fee))
        requireView().findViewById<AppCompatTextView>(R.id.txt_earning_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.my_earnings))
        requireView().findViewById<AppCompatTextView>(R.id.txt_tip_amt_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.tip_amt))
        requireView().findViewById<AppCompatTextView>(R.id.txt_promocode_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.promo_code))
        requireView().findViewById<AppCompatTextView>(R.id.txt_customer_discount_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.promo_code_discount))
        requireView().findViewById<AppCompatTextView>(R.id.txt_desc_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.payment_description))

    }
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        if (viewDetailList != null) {
            userIdToRate = viewDetailList.user_id.toString()
            catIdToRate = viewDetailList.category_id.toString()
            requestIdToRate = viewDetailList.request_id.toString()
            // The name is first and last name joined by one space and passed into the
            // user_first_name format string.
            requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.user_first_name,viewDetailList.users.first_name + " " + viewDetailList.users.last_name)
            requireView().findViewById<SimpleDraweeView>(R.id.sdv_user_image).setImageURI(viewDetailList.users.profile_image)
            requireView().findViewById<AppCompatTextView>(R.id.txt_user_email).text = viewDetailList.users.email
            requireView().findViewById<AppCompatTextView>(R.id.txt_category_name).text = viewDetailList.categories.category_name

            // Both values come from shared preferences. The currency symbol from the logged-in
            // user prefixes every amount on the screen.
            val loggedInUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            val localCurrencyValue = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)
            // With a local currency value, each amount is converted by getTheLocalCurrencyValue
            // and then formatted by getInDecimalPoint; without one, the raw amount field is put
            // straight into the format string.
            if (!TextUtils.isEmpty(localCurrencyValue)) {
                requireView().findViewById<AppCompatTextView>(R.id.txt_labour_cost).text = getString(R.string.dollar_price,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(viewDetailList.labour_amount.toDouble(), localCurrencyValue))
                )

                requireView().findViewById<AppCompatTextView>(R.id.txt_other_cost).text = getString(R.string.dollar_price,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(viewDetailList.other_amount.toDouble(), localCurrencyValue))
                )

                requireView().findViewById<AppCompatTextView>(R.id.txt_kneebu_fee).text = getString(R.string.dollar_price,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(viewDetailList.app_fee.toDouble(), localCurrencyValue))
                )

                requireView().findViewById<AppCompatTextView>(R.id.txt_total_amount_paid).text = getString(R.string.dollar_price,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(viewDetailList.paid_amount.toDouble(), localCurrencyValue))
                )

            } else {
                // Here the amounts are shown exactly as the record holds them, with no conversion
                // or decimal formatting.
                requireView().findViewById<AppCompatTextView>(R.id.txt_labour_cost).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, viewDetailList.labour_amount)
                requireView().findViewById<AppCompatTextView>(R.id.txt_other_cost).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, viewDetailList.other_amount)
                requireView().findViewById<AppCompatTextView>(R.id.txt_kneebu_fee).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, viewDetailList.app_fee)
                requireView().findViewById<AppCompatTextView>(R.id.txt_total_amount_paid).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, viewDetailList.paid_amount)
            }
            // Start and end are read as long timestamps and shown as 12-hour clock time only, such
            // as 09:05 AM, with no date.
            requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = KneebuUtils.getDateTimeFirebase(viewDetailList.starttime.toLong(), "hh:mm a")
            requireView().findViewById<AppCompatTextView>(R.id.txt_end_time).text = KneebuUtils.getDateTimeFirebase(viewDetailList.endtime.toLong(), "hh:mm a")
            // Math.round turns the duration into a whole number before formatting, for example
            // 90.6 becomes 91 and 90.4 becomes 90.
            val duration = KneebuUtils.getDuration(Math.round(viewDetailList.duration.toDouble()), requireContext(), requireActivity())
            requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text = duration
            val myEarning = viewDetailList.my_earning
            // Earnings are shown only for a paid visit; any other payment status shows the
            // zero-amount text whatever my_earning holds.
            if (viewDetailList.payment_status == "paid") {
                val myEarningTotalAmount = requireView().findViewById<AppCompatTextView>(R.id.txt_my_earning)
                // A negative earning shows as zero.
                if(myEarning<0)
                {
                    myEarningTotalAmount.text = getString(R.string.dollar_with_zero,loggedInUser.currency_symbol)

                } else {
                    myEarningTotalAmount.text = getString(R.string.dollar_price,
                        loggedInUser.currency_symbol,
                        KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                KneebuUtils.round(
                                    myEarning,
                                    2
                                ), localCurrencyValue
                            )
                        )
                    )
                }


            } else{
                requireView().findViewById<AppCompatTextView>(R.id.txt_my_earning).text = getString(R.string.dollar_with_zero,loggedInUser.currency_symbol)
            }
            // A negative tip shows the zero-amount text instead of a converted value.
            if(viewDetailList.tip.toInt()<0)
            {
                requireView().findViewById<AppCompatTextView>(R.id.txt_tip_amount).text = getString(R.string.dollar_with_zero,loggedInUser.currency_symbol)
            } else{
                // The tip follows the same path as earnings: round to two places, convert, then
                // format.
                requireView().findViewById<AppCompatTextView>(R.id.txt_tip_amount).text = getString(R.string.dollar_price,loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            KneebuUtils.round(
                                viewDetailList.tip,
                                2
                            ), localCurrencyValue
                        )
                    )
                )
            }

            // The promo discount follows the same rule: below zero shows zero, otherwise it is
            // rounded to two places, converted and formatted.
            if(viewDetailList.promocode_amount_for_user.toInt()<0)
            {
                requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_discount).text = getString(R.string.dollar_with_zero,loggedInUser.currency_symbol)
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_discount).text = getString(R.string.dollar_price,loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            KneebuUtils.round(
                                viewDetailList.promocode_amount_for_user,
                                2
                            ), localCurrencyValue
                        )
                    )
                )
            }
            // An empty description is shown as a dash.
            if(viewDetailList.description != "")
            {
                requireView().findViewById<AppCompatTextView>(R.id.txt_payment_description).text = viewDetailList.description
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_payment_description).text = "-"
            }


            // Replaces the listener set in onViewCreated. An empty phone leaves the tap doing
            // nothing.
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
                if (viewDetailList.users.phone != "") {
                    try {
                        val intent = Intent(Intent.ACTION_DIAL)
                        // If the country code already contains the plus string resource it is used
                        // as is; otherwise that string is put before it, so a code of 91 and a
                        // phone of 5550100 dial the plus string, then 915550100.
                        if (viewDetailList.users.country_code.contains(getString(R.string.plus))) {
                            intent.data = Uri.parse("tel:" + viewDetailList.users.country_code + viewDetailList.users.phone)
                        } else {
                            intent.data = Uri.parse("tel:" + getString(R.string.plus) + viewDetailList.users.country_code + viewDetailList.users.phone)
                        }
                        // Any exception from building or starting the dial intent is caught, so
                        // the tap then has no effect.
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }

            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener{
                // The chat screen receives the customer's user_id under the key customer_id.
                val chatFragment = ChatFragment()
                val bundle = Bundle()
                bundle.putInt("customer_id", viewDetailList.user_id)
                chatFragment.arguments = bundle
                // Fails with a ClassCastException if the host is not a DrawerActivity.
                val fragmentManager = (context as DrawerActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.addToBackStack(null)
                // add, not replace, keeps this fragment and its view under the chat screen, and
                // the back-stack entry makes Back pop the chat and show these details again.
                fragmentTransaction.add(R.id.frameContainer, chatFragment).commit()
            }

            // An empty promo code is shown as a dash, like the description.
            if(viewDetailList.promocode == ""){
                requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_for_user).text = "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_for_user).text = viewDetailList.promocode
            }

            // The refund button is enabled only for a paid visit; otherwise it stays visible but
            // dimmed to 0.7 alpha and does not respond.
            if(viewDetailList.payment_status == "paid"){
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).alpha = 1f
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).isEnabled = true
            } else {
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).alpha = 0.7f
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).isEnabled = false

            }

            // A paid refund_status overrides the step above by hiding the button entirely and
            // showing the refund text in its place.
            if(viewDetailList.refund_status == "paid"){
                requireView().findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.GONE
                // Built by plain concatenation, so a symbol of $, refund_amount 12.5 and
                // refund_percentage 50 read as $12.5 (50%) followed by a space and the localized
                // success message.
                val refund_text = loggedInUser.currency_symbol + viewDetailList.refund_amount.toString() + " (" + viewDetailList.refund_percentage + "%)" + " " + getString(R.string.amount_refunded_successfully )
                requireView().findViewById<AppCompatTextView>(R.id.txt_refund_successfully).text = refund_text
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows a progress dialog, fetches on an IO thread and handles the result on the main thread;
     * when offline no request is made and only a network error snackbar appears.
     */
    private fun getWorkHistoryDetails(requested_id: Int, history_id: Int) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity,true)
            workHistoryDetails(requested_id, history_id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    object : Consumer<GetCompleteListModel> {
                        override fun accept(workHistoryResponse: GetCompleteListModel?) {
                            KneebuUtils.dismissProgressDialog()
                            // From API 17 up, a response that arrives after the fragment is no
                            // longer added is dropped before any view is touched; the dialog is
                            // still dismissed first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) {
                                return
                            }
                            // A null response leaves the screen with only its titles and the
                            // placeholder dial action.
                            if (workHistoryResponse != null) {
                                KneebuUtils.dismissProgressDialog()
                                viewDetailList = workHistoryResponse.data
                                initViews()
                            }
                        }
                    },
                    object : Consumer<Throwable> {
                        // The dialog is dismissed and the error logged before the isAdded check,
                        // so both happen even if the user has left.
                        override fun accept(throwable: Throwable) {
                            KneebuUtils.dismissProgressDialog()
                            Log.e("error",throwable.toString())
                            // An error that arrives after the user has left shows nothing.
                            if (!isAdded) return
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                        }
                    }
                )
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Creates a new APIServices for each call and returns the request observable; it runs only
     * when subscribed in getWorkHistoryDetails.
     */
    private fun workHistoryDetails(request_id: Int, history_id:Int): Observable<GetCompleteListModel> {
        val completeList = APIServices()
        return completeList.apiInterface.getRecurringDetails(request_id,history_id)

    }

    /**
     * Called by the bus for every FragmentActivityMessage; it acts only when the text equals the
     * refresh_language string, and then relabels the titles without refetching the data.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    /**
     * Unregistering here ends bus delivery as soon as the view is torn down, matching the
     * registration in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

}
