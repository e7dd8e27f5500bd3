/*
 * Shows one completed service request to the provider and lets them rate the customer, refund the
 * payment, call or chat with the customer, or open the work history. onViewCreated reads the
 * request id from the arguments and calls getCompleteDetailsWS. On success that stores the
 * response in completeList, then runs setViews for the translated labels and refund line, then
 * initViews for the values and click handlers. The rating, refund and review actions all read
 * completeList, so they only work after that load. The fragment is on the event bus from
 * onCreateView to onDestroyView, so a language-refresh message re-runs setViews while the view
 * exists.
 */
package com.welletix.provider.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.navigation.NavigationView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.custom_dialogs.RateToUserDialog
import com.welletix.provider.custom_dialogs.RefundNowDialog
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.CompleteList
import com.welletix.provider.models.GetCompleteListModel
import com.welletix.provider.models.RatingResponse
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

/**
 * Holds the loaded request in completeList and, once it loads, the ids and choices needed to post
 * a review; each network call refreshes the views from its result.
 */
class CompletedRequestDetailFragment : Fragment() {

    /**
     * Assigned only in the success branch of getCompleteDetailsWS. Reading it earlier throws,
     * which is why the rating click and the refund part of setViews check isInitialized first.
     */
    lateinit var completeList: CompleteList
    /**
     * Set together with ratingStar from the RateToUserDialog callback, just before addUserReview
     * sends both through addReview.
     */
    lateinit var ratingMsgToRate: String
    lateinit var ratingStar: String
    /**
     * These three are filled only when the arguments carry "notification_for"; requestId keeps the
     * id read in that case.
     */
    private var notificationFor = ""
    private var requestId = ""
    private var fromNotification = false
    /**
     * These three are copied as strings from completeList in initViews and read by addReview, so a
     * review can only be posted after a successful load.
     */
    private lateinit var userIdToRate: String
    private lateinit var catIdToRate: String
    private lateinit var requestIdToRate: String

    /**
     * Registering here pairs with the unregister in onDestroyView, so message() runs only while a
     * view exists. The event bus throws if the same subscriber is registered twice without an
     * unregister in between.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_completed_service, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_service_requests)

        // Starts a currency lookup for "USD" before the details load; initViews later converts
        // amounts with the currency value it reads from preferences.
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")

        // Both branches load the details by request id parsed with toInt, so "42" loads request
        // 42. The notification branch falls back to "" when the id is missing, and toInt on ""
        // throws. The other branch uses "0" only when the key is absent.
        if (arguments?.getString("notification_for") != null) {
            fromNotification = true
            notificationFor = arguments!!.getString("notification_for") ?: ""
            requestId = arguments!!.getString("request_id") ?: ""
            getCompleteDetailsWS(requestId.toInt())
        } else {
            val reqId = arguments?.getString("request_id") ?: "0"
            getCompleteDetailsWS(reqId.toInt())
        }

        // Makes the rating bar exactly as tall as one filled star image; if the drawable cannot be
        // loaded, height is null and the !! below throws.
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        val height = drawable?.intrinsicHeight
        val layoutParams = view.findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams

        layoutParams.height = height!!

        // Passes the loaded request to the rating dialog. When the user picks a rating and
        // message, both are stored in fields and addUserReview posts them.
        view.findViewById<LinearLayout>(R.id.ll_rating_reviews).setOnClickListener {
            // Tapping before the details have loaded skips the dialog.
            if (::completeList.isInitialized) {
                val rateToUserDialog = RateToUserDialog(requireActivity(), requireContext(), completeList)
                rateToUserDialog.showDialog()
                rateToUserDialog.setOnItemClick(object : RateToUserDialog.OnItemClick {
                    override fun onItemClick(ratingNo: String, ratingMsg: String) {
                        ratingStar = ratingNo
                        ratingMsgToRate = ratingMsg
                        addUserReview()
                    }
                })
            }
        }

        // Always hides the refund-service row; initViews changes only the refund button and the
        // refund text, not this row.
        view.findViewById<LinearLayout>(R.id.ll_refund_service).visibility = View.GONE

    }

    /**
     * Sets every static title through the utility's translated getString and builds the underlined
     * work-history link. Once details exist, it also redraws the refund line. It runs after each
     * successful load and again on each language-refresh message, so it must not depend on
     * anything initViews sets.
     */
    @SuppressLint("SetTextI18n")
    private fun setViews() {
        view!!.findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .customer_details
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .tap_to_rate
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_service_details_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .service_details
            )
        )
        // Spanish uses a fixed label instead of the translated resource
        val text = if (KneebuProviderApplication.selectedLang == "es") {
            "Historial de trabajo"
        } else {
            KneebuUtils.getString(requireActivity(), getString(R.string.work_history))
        }
        // LinkMovementMethod lets the text view pass taps to link spans; the tap handler itself is
        // attached in initViews.
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE makes the stored text a Spannable, which the cast on the next
        // statement depends on; with a plain buffer that cast would fail.
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).setText(text, TextView.BufferType.SPANNABLE)
        val spannable: Spannable = view!!.findViewById<AppCompatTextView>(R.id
            .txt_work_history).text as Spannable
        // text.indexOf(text) is 0, so the span runs from 0 to text.length and underlines the whole
        // label; a 20-character label gets span 0 to 20.
        spannable.setSpan(
            UnderlineSpan(), text.indexOf(text), text.indexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view!!.findViewById<AppCompatTextView>(R.id.txt_cat_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .category
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_start_time_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .start_time
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_end_time_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .end_time
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_recurring_date_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .recurring_start_date
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_rec_end_date).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .recurring_end_date
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_duration_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .duration
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_payment_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .payment_detail
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_labour_cost_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .laborcost
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_other_cost_title).text = KneebuUtils.getString(
            requireActivity(), getString(R.string
                .othercost)
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_customer_paid_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .amt_paid
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_kneebu_fee_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string.kneebu_service_fee
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_earning_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .my_earnings
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_tip_amt_title).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .tip_amt
            )
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_promocode_title).text = KneebuUtils.getString(
            requireActivity(),
            getString(R.string.promo_code)
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_customer_discount_title).text =
            KneebuUtils.getString(
                requireActivity(), getString(
                    R.string
                        .promo_code_discount
                )
            )
        view!!.findViewById<AppCompatTextView>(R.id.txt_desc_title).text = KneebuUtils.getString(
            requireActivity(),
            getString(R.string.payment_description)
        )
        view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).text = KneebuUtils.getString(
            requireActivity(), getString(
                R.string
                    .refund_payment
            )
        )
        // Repeats the refund display from initViews so a language change also updates the refund
        // text, once the details have loaded.
        if (!::completeList.isInitialized) return
        // A refund status of "paid" shows the success text and hides the refund button; any other
        // status shows the button and hides the text.
        if (completeList.refund_status == "paid") {
            view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.VISIBLE
            view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.GONE

            // Uses a literal "$" and the raw refund_amount rounded by the helper to 2 places, not
            // the converted value. A rounded amount of 12.5 at refund_percentage 50 gives "$12.5
            // (50%) " followed by the translated success message.
            val amount = "$" + KneebuUtils.round(completeList.refund_amount, 2).toString() + " (" + completeList
                .refund_percentage + "%)" + " " + KneebuUtils.getString(
                requireActivity(), getString(
                    R.string
                        .amount_refunded_successfully
                )
            )

            view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).text =
                amount
        } else {
            view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.GONE
            view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.VISIBLE
        }
    }

    /**
     * Fills the value fields from completeList and attaches the phone, chat, refund and
     * work-history handlers. Money fields are converted with the stored currency value, formatted,
     * and prefixed with the logged-in user's currency symbol. Because it runs after every
     * successful load, each call replaces the earlier handlers with ones that read the current
     * completeList.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {

        if (completeList != null) {

            // These string copies feed addReview; they are refreshed on every load, so a review
            // always targets the request currently shown.
            userIdToRate = completeList.user_id.toString()
            catIdToRate = completeList.category_id.toString()
            requestIdToRate = completeList.request_id.toString()

            view!!.findViewById<AppCompatTextView>(R.id.txt_user_name).text =
                requireContext().getString(
                    R.string.user_first_name, (completeList?.users?.first_name + " " + completeList?.users?.last_name)
                )
            view!!.findViewById<SimpleDraweeView>(R.id.sdv_user_image).setImageURI(completeList?.users?.profile_image)
            view!!.findViewById<AppCompatTextView>(R.id.txt_user_email).text = completeList?.users?.email
            view!!.findViewById<AppCompatTextView>(R.id.txt_category_name).text = completeList?.categories?.category_name

            // The !! throws if no logged-in user is stored. That user's currency_symbol prefixes
            // every formatted amount below.
            val signUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())!!
            val currencyValue =
                KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.getPref()!!)
            view!!.findViewById<AppCompatTextView>(R.id.txt_labour_cost).text =
                getString(
                    R.string.dollar_price, signUpModelData.currency_symbol, KneebuUtils
                        .getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                completeList?.labour_amount!!.toDouble(),
                                currencyValue
                            )
                        )
                )
            view!!.findViewById<AppCompatTextView>(R.id.txt_other_cost).text = getString(
                R.string.dollar_price, signUpModelData.currency_symbol, KneebuUtils.getInDecimalPoint
                    (KneebuUtils.getTheLocalCurrencyValue(completeList?.other_amount!!.toDouble(), currencyValue))
            )
            view!!.findViewById<AppCompatTextView>(R.id.txt_kneebu_fee).text =
                getString(
                    R.string.dollar_price, signUpModelData.currency_symbol, KneebuUtils.getInDecimalPoint
                        (KneebuUtils.getTheLocalCurrencyValue(completeList?.app_fee!!.toDouble(), currencyValue))
                )
            view!!.findViewById<AppCompatTextView>(R.id.txt_total_amount_paid).text =
                getString(
                    R.string.dollar_price, signUpModelData.currency_symbol, (KneebuUtils
                        .getInDecimalPoint(
                            (KneebuUtils.getTheLocalCurrencyValue(completeList?.paid_amount!!.toDouble(), currencyValue))
                        ))
                )

            // "recurring" shows the date rows and the work-history link and hides the promo-code
            // and payment-description rows. Any other value shows the time rows, promo code and
            // description and hides the link.
            if (completeList.recurring_type == "recurring") {
                view!!.findViewById<LinearLayout>(R.id.llr_recurring_date).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.llr_non_recurring_time).visibility = View.GONE


                // starttime and endtime hold numbers in text form, parsed with toLong before
                // formatting as "MMM dd, yyyy". An empty endtime shows "-" because toLong on ""
                // would throw.
                view!!.findViewById<AppCompatTextView>(R.id.txt_start_date).text = KneebuUtils.getDateTimeFirebase(
                    completeList.starttime.toLong(), "MMM dd, yyyy"
                )
                if (completeList.endtime.equals("")) {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_end_date).text = "-"
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_end_date).text = KneebuUtils.getDateTimeFirebase(
                        completeList.endtime.toLong(), "MMM dd, yyyy"
                    )
                }

                view!!.findViewById<LinearLayout>(R.id.llr_customer_promocode).visibility = View.GONE
                view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.llr_payment_description).visibility = View.GONE

            } else {
                view!!.findViewById<LinearLayout>(R.id.llr_recurring_date).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.llr_non_recurring_time).visibility = View.VISIBLE

                // The one-time case formats the same timestamps as 12-hour clock times with "hh:mm
                // a", again showing "-" for an empty endtime.
                view!!.findViewById<AppCompatTextView>(R.id.txt_start_time).text = KneebuUtils.getDateTimeFirebase(
                    completeList.starttime.toLong(), "hh:mm a"
                )
                if (completeList.endtime.equals("")) {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_end_time).text = "-"
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_end_time).text = KneebuUtils.getDateTimeFirebase(
                        completeList.endtime.toLong(), "hh:mm a")
                }

                view!!.findViewById<LinearLayout>(R.id.llr_customer_promocode).visibility = View.VISIBLE
                view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.llr_payment_description).visibility = View.VISIBLE

                // An empty description is shown as "-" so the row never looks blank.
                if (completeList.description != "") {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_payment_description).text =
                        completeList.description
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_payment_description).text = "-"
                }
            }

            // Rounds the duration to the nearest whole number, so "90.6" becomes 91, before
            // getDuration formats it. The formatted string is also handed to RefundNowDialog
            // below.
            val service_metering: Long = java.lang.Math.round(completeList.duration.toDouble())

            val duration = KneebuUtils.getDuration(service_metering, requireContext(), requireActivity())

            view!!.findViewById<AppCompatTextView>(R.id.txt_duration).text = duration
            val myEarning = completeList.my_earning

            // Earnings are shown only when payment_status is "paid" and the value is not negative;
            // every other case shows the zero-amount string.
            if (completeList.payment_status == "paid") {
                if (myEarning.toInt() < 0) {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_my_earning).text =
                        getString(R.string.dollar_with_zero, signUpModelData.currency_symbol)
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.txt_my_earning).text =
                        getString(
                            R.string.dollar_price, signUpModelData.currency_symbol, KneebuUtils.getInDecimalPoint
                                (KneebuUtils.getTheLocalCurrencyValue(myEarning, currencyValue))
                        )
                }
            } else {
                view!!.findViewById<AppCompatTextView>(R.id.txt_my_earning).text =
                    getString(R.string.dollar_with_zero, signUpModelData.currency_symbol)
            }
            // Tip and promo discount use the same negative-to-zero rule but do not depend on
            // payment status.
            if (completeList.tip.toInt() < 0) {
                view!!.findViewById<AppCompatTextView>(R.id.txt_tip_amount).text =
                    getString(R.string.dollar_with_zero, signUpModelData.currency_symbol)
            } else {
                view!!.findViewById<AppCompatTextView>(R.id.txt_tip_amount).text =
                    getString(
                        R.string.dollar_price, signUpModelData.currency_symbol, KneebuUtils.getInDecimalPoint
                            (KneebuUtils.getTheLocalCurrencyValue(completeList.tip, currencyValue))
                    )
            }
            if (completeList.promocode_amount_for_user.toInt() < 0) {
                view!!.findViewById<AppCompatTextView>(R.id.txt_promo_code_discount).text =
                    getString(R.string.dollar_with_zero, signUpModelData.currency_symbol)
            } else {
                view!!.findViewById<AppCompatTextView>(R.id.txt_promo_code_discount).text =
                    getString(
                        R.string.dollar_price,
                        signUpModelData.currency_symbol,
                        KneebuUtils.getInDecimalPoint(
                            KneebuUtils
                                .getTheLocalCurrencyValue(completeList.promocode_amount_for_user, currencyValue)
                        )
                    )
            }

            // Once a review exists, the rating row is disabled, the tap prompt hidden, and the bar
            // shows average_rating. Otherwise the row stays tappable and opens the rating dialog.
            if (completeList.review_submitted == "yes") {
                view!!.findViewById<LinearLayout>(R.id.ll_rating_reviews).isClickable = false
                view!!.findViewById<LinearLayout>(R.id.ll_rating_reviews).isEnabled = false
                view!!.findViewById<AppCompatTextView>(R.id.txt_rating_reviews).visibility = View.GONE
                view!!.findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = completeList?.average_rating!!.toFloat()
            }

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // The plus string resource is prefixed only when country_code lacks it. An exception,
            // such as having no app to handle the intent, is caught, so the tap then does nothing.
            view!!.findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
                if (completeList?.users?.phone != "") {
                    try {
                        val intent = Intent(Intent.ACTION_DIAL)
                        if (completeList?.users?.country_code!!.contains(getString(R.string.plus))) {
                            intent.data = Uri.parse("tel:" + completeList?.users?.country_code + completeList?.users?.phone)
                        } else intent.data = Uri.parse(
                            "tel:" + getString(R.string.plus) + completeList?.users?.country_code + completeList
                                ?.users?.phone
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }

            // Adds the chat screen on top of this one, rather than replacing it, with a back-stack
            // entry, so Back returns here with this view intact.
            view!!.findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
                val fragment: Fragment? = ChatFragment()
                val bundle = Bundle()
                bundle.putInt("customer_id", completeList.user_id)
                fragment!!.arguments = bundle
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.addToBackStack(null)
                ft?.add(R.id.frameContainer, fragment)?.commit()
            }

            if (completeList.promocode == "") {
                view!!.findViewById<AppCompatTextView>(R.id.txt_promo_code_for_user).text = "-"
            } else {
                view!!.findViewById<AppCompatTextView>(R.id.txt_promo_code_for_user).text = completeList.promocode
            }

            // The refund button is fully opaque and enabled only for a "paid" payment; otherwise
            // it is dimmed to 0.7 alpha and disabled.
            if (completeList.payment_status == "paid") {
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).alpha = 1f
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).isEnabled = true

            } else {
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).alpha = 0.7f
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).isEnabled = false
            }

            // Same display rule as the refund part of setViews; both run on every load, so their
            // results match.
            if (completeList.refund_status == "paid") {
                view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.VISIBLE
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.GONE

                val amount = "$" + KneebuUtils.round(completeList.refund_amount, 2).toString() + " (" + completeList
                    .refund_percentage + "%)" + " " + KneebuUtils.getString(
                    requireActivity(), getString(
                        R.string
                            .amount_refunded_successfully
                    )
                )

                view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).text =
                    amount

            } else {
                view!!.findViewById<AppCompatTextView>(R.id.txt_refund_successfully).visibility = View.GONE
                view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).visibility = View.VISIBLE
            }

            // The dialog receives the formatted duration and the request. When a percentage is
            // chosen, the dialog closes and callRefundNowWS posts it for this request.
            view!!.findViewById<AppCompatButton>(R.id.tv_refund_payment).setOnClickListener {
                val refundNowDialog = RefundNowDialog(requireActivity(), requireContext(), duration, completeList)
                refundNowDialog.showDialog()
                refundNowDialog.setOnItemClick(object : RefundNowDialog.OnItemClick {
                    override fun onItemClick(refundPercentage: Double) {
                        refundNowDialog.hideDialog()
                        callRefundNowWS(completeList.request_id, refundPercentage)
                    }
                })
            }

            // Opens the work history for this request above this screen with a back-stack entry;
            // the cast requires the context to be a DrawerActivity.
            view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
                val fragment: Fragment? = WorkHistoryFragment()
                val bundle = Bundle()
                bundle.putInt("request_id", completeList.request_id)
                fragment!!.arguments = bundle
                val ft = (context as DrawerActivity).supportFragmentManager.beginTransaction()
                ft.addToBackStack(null)
                ft.add(R.id.frameContainer, fragment).commit()
            }
        }
    }

    /**
     * Offline, only a network-error snackbar is shown. Online, the refund is posted on an io
     * thread and the result is handled on the main thread. On success the refund is marked paid
     * locally, the details are reloaded to redraw every field, and refresh_after_refund is posted
     * on the bus for other subscribers.
     */
    private fun callRefundNowWS(requested_id: Int, refundPer: Double) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            refundNow(requested_id, refundPer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        // The response can arrive after the fragment is detached; requireActivity
                        // and getString would throw then, so the result is dropped.
                        if (!isAdded) {
                            return
                        }
                        model?.let {
                            if (it.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                                // The reload that follows replaces completeList with the server
                                // copy, and its own progress dialog covers the gap.
                                completeList.refund_status = "paid"
                                getCompleteDetailsWS(requested_id)
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_after_refund)))
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable?) {
                        if (!isAdded) {
                            return
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", e.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils
                                .getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string
                .err_network_response)), activity)
        }
    }

    /**
     * Sends both values as form strings, so request 42 at 50.0 becomes request_id "42" and
     * refund_percentage "50.0".
     */
    private fun refundNow(requested_id: Int, refundPer: Double): Observable<CommonModel> {
        val api = APIServices()
        val params: MutableMap<String, String> = HashMap()
        params["request_id"] = requested_id.toString()
        params["refund_percentage"] = refundPer.toString()
        return api.apiInterface.refundPayment(params)
    }

    /**
     * Shows a progress dialog and fetches the request on an io thread, handling the result on the
     * main thread. On success it replaces completeList and runs setViews before initViews. On a
     * non-success status it shows the server message and keeps whatever the screen already shows.
     * Offline, it only shows the network-error snackbar.
     */
    private fun getCompleteDetailsWS(requested_id: Int) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            getEndServiceData(requested_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<GetCompleteListModel> {
                    override fun accept(model: GetCompleteListModel?) {
                        // Dropping a late result avoids touching views and resources after the
                        // fragment is detached.
                        if (!isAdded) {
                            return
                        }
                        model?.let {
                            if (it.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                completeList = it.data
                                setViews()
                                initViews()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable?) {
                        if (!isAdded) {
                            return
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", e.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils
                                .getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string
                .err_network_response)), activity)
        }
    }

    /**
     * Passes the request id unchanged to getCompletedServiceDetail; the caller chooses the
     * threads.
     */
    private fun getEndServiceData(requested_id: Int): Observable<GetCompleteListModel> {
        val api = APIServices()
        return api.apiInterface.getCompletedServiceDetail(requested_id)
    }

    /**
     * On success it shows the server message in an alert, sets the bar to the returned average
     * rating, hides the tap prompt and stops the row from taking clicks. A failure status or error
     * shows a snackbar and leaves the row tappable so the user can try again.
     */
    private fun addUserReview() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            addReview()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<RatingResponse> {
                    override fun accept(response: RatingResponse?) {
                        if (!isAdded) {
                            return
                        }
                        response?.let {
                            if (it.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(it.message)
                                view!!.findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = it.data
                                    .average_rating.toFloat()
                                view!!.findViewById<AppCompatTextView>(R.id.txt_rating_reviews).visibility = View.GONE
                                view!!.findViewById<LinearLayout>(R.id.ll_rating_reviews).isClickable = false
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable?) {
                        if (!isAdded) {
                            return
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", e.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils
                                .getString(requireActivity(), getString(R.string.something_went_wrong)),
                            activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string
                .err_network_response)), activity)
        }
    }

    /**
     * Requires initViews and the rating-dialog callback to have run first; otherwise reading a
     * lateinit field throws UninitializedPropertyAccessException.
     */
    private fun addReview(): Observable<RatingResponse> {
        val api = APIServices()
        val params: MutableMap<String, String> = HashMap()
        params["user_id"] = userIdToRate
        params["request_id"] = requestIdToRate
        params["category_id"] = catIdToRate
        params["rating"] = ratingStar
        params["review"] = ratingMsgToRate
        return api.apiInterface.addUserReview(params)
    }

    /**
     * The alert cannot be cancelled by Back or an outside tap, so only its OK button closes it.
     */
    private fun alertSuccess(message: String) {
        val alertDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)

        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(),
            getString(R.string
            .ok))
        ) { dialog, _ ->
            dialog.dismiss()
        }

        alertDialog.show()
    }

    /**
     * Compares against the refresh_language string in the current locale. Only that message
     * re-runs setViews; others, including the refresh_after_refund message this fragment posts,
     * are ignored here. The bus calls this on the posting thread by default, and setViews touches
     * views, so the message must be posted from the main thread.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    /**
     * Matches the registration in onCreateView, so the bus stops delivering messages once the view
     * is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
