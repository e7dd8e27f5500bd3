/*
 * Shows a bottom-anchored dialog where the user enters a labour cost, an optional other cost and a
 * description. It keeps a total label up to date in the logged-in user's currency while either
 * cost field changes. On confirm it fetches a currency rate and passes the converted amounts to a
 * registered listener. The constructor builds every view and attaches two text watchers, each of
 * which re-reads and re-parses both fields on every keystroke, so the total is always derived from
 * the current field text and never stored. Confirm runs isValidate and then getCurrencyValueAPI,
 * which requests the rate from the user's currency_code to "USD" on an IO thread and reads the
 * fields again on the main thread once the response arrives. setOnItemClick has to be called
 * before the user confirms, because the result is only delivered through that listener.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.CurrencyResponseModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.DecimalDigitsInputFilter
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.KneebuUtils.Companion.getString
import com.welletix.provider.utils.KneebuUtils.Companion.getTheLocalCurrencyValue
import com.welletix.provider.utils.KneebuUtils.Companion.round
import com.welletix.provider.utils.KneebuUtils.Companion.showSnackBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.HashMap

/**
 * calLabourCost pre-fills the labour field and the initial total, rounded to two decimals by
 * KneebuUtils.round.
 */
class LabourCostDialog(
    var activity: Activity, internal var context: Context,
    calLabourCost: Double
) {
    /**
     * Receives the converted amounts after a successful rate lookup; it stays null until
     * setOnItemClick, and the callback is made with a safe call, so with no listener the result is
     * not delivered anywhere.
     */
    private var onItemClick: OnItemClick? = null
    /**
     * Each instance owns one Dialog, created with the DialogSlideAnim style as soon as the object
     * is constructed.
     */
    private val dialog = Dialog(context, R.style.DialogSlideAnim)
    private lateinit var tvEndServiceTitle: TextView
    private lateinit var txtLabourCostTitle: TextView
    private lateinit var etLabourCost: EditText
    private lateinit var txtOtherCostTitle: TextView
    private lateinit var etOtherCost: EditText
    private lateinit var txtCostPriceTitle: TextView
    private lateinit var txtDescTitle: TextView
    private lateinit var etDescription: EditText
    private lateinit var txtTotalAmtTitle: TextView
    private lateinit var tvConfirm: TextView
    private lateinit var tvTotal: TextView

    init {
        // Android requires window features to be requested before content is set, so this call has
        // to stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard stays hidden when the dialog opens, even though the labour field is
        // pre-filled and editable.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_labour_cost)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Bottom gravity with full width and wrapped height makes the dialog sit as a sheet along
        // the bottom edge.
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // The user record is read once here; its currency_code fills the labels and the total, and
        // is later sent as the base currency. The text watchers below capture this same instance.
        val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
        tvEndServiceTitle = dialog.findViewById(R.id.txt_end_service_title)
        txtLabourCostTitle = dialog.findViewById(R.id.txt_labour_cost_title)
        etLabourCost = dialog.findViewById(R.id.et_labour_cost)
        txtOtherCostTitle = dialog.findViewById(R.id.txt_other_cost_title)
        etOtherCost = dialog.findViewById(R.id.et_other_cost)
        txtCostPriceTitle = dialog.findViewById(R.id.txt_cost_price_title)
        txtDescTitle = dialog.findViewById(R.id.txt_desc_title)
        etDescription = dialog.findViewById(R.id.et_description)
        txtTotalAmtTitle = dialog.findViewById(R.id.txt_total_amt_title)
        tvConfirm = dialog.findViewById(R.id.tv_confirm)
        tvTotal = dialog.findViewById(R.id.tv_total)

        tvEndServiceTitle.text = getString(activity, activity.getString(R.string.end_service))
        etLabourCost.hint =
            getString(activity, activity.getString(R.string.enter_labor_cost))

        // The currency code is passed as a format argument into the labour and other-cost title
        // strings.
        txtLabourCostTitle.text = context.getString(R.string.labor_cost, userData.currency_code)
        txtOtherCostTitle.text = context.getString(R.string.other_cost, userData.currency_code)

        etOtherCost.hint = getString(activity, activity.getString(R.string.enter_other_cost))
        txtCostPriceTitle.text =
            getString(activity, activity.getString(R.string.cost_of_price))
        txtDescTitle.text = getString(activity, activity.getString(R.string.description))
        etDescription.hint = getString(activity, activity.getString(R.string.type_your_description_hint))
        txtTotalAmtTitle.text = getString(activity, activity.getString(R.string.total_amt))
        tvConfirm.text = getString(activity, activity.getString(R.string.confirm))

        etDescription.isVerticalScrollBarEnabled = true

        etDescription.imeOptions = EditorInfo.IME_ACTION_DONE
        // setRawInputType changes only the content type and leaves the view's other state as it
        // is, so the Done action set by imeOptions is applied to the description field.
        etDescription.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // String concatenation turns the rounded Double into the field text.
        etLabourCost.setText("" + round(calLabourCost, 2))

        // Both cost fields get the same DecimalDigitsInputFilter settings, so they accept the same
        // number format.
        etLabourCost.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2))
        etOtherCost.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2))
        tvTotal.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(16, 2))
        // Other cost starts empty, so the initial total equals the pre-filled labour cost.
        tvTotal.text = context.getString(R.string.dollar_price, userData.currency_code,
            round(calLabourCost, 2).toString()
        )

        // Validation only checks that labour is non-empty; the network call is then made only if
        // neither field is a lone ".".
        tvConfirm.setOnClickListener {
            if (isValidate()) {
                KneebuUtils.hideKeyboard(context, tvConfirm)
                if (etOtherCost.text.toString().trim() != "." && etLabourCost.text.toString().trim() != ".")
                    // The rate is requested from the user's own currency to "USD".
                    getCurrencyValueAPI(
                        context,
                        activity,
                        userData.currency_code,
                        "USD"
                    )
            }
        }
        // Recomputes the total when labour text changes. It reads the field rather than
        // charSequence, and the field already holds the new text during onTextChanged. It has four
        // branches, depending on which fields are non-empty.
        etLabourCost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (etLabourCost.text.toString().isNotEmpty()) {
                    if (etOtherCost.text.toString().isNotEmpty()) {
                        var isNumber: Boolean
                        try {
                            // BigDecimal throws NumberFormatException for text such as ".", so
                            // these constructions serve only as a parse check and their values are
                            // discarded.
                            BigDecimal(etLabourCost.text.toString())
                            BigDecimal(etOtherCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            // Both values have already parsed here, so neither field is ".", and
                            // checkDecimalString returns true.
                            if (checkDecimalString()) {
                                val totalAmount = etLabourCost.text.toString().toDouble() + etOtherCost.text.toString().toDouble()
                                tvTotal.text = context.getString(
                                    R.string.dollar_price, userData.currency_code,
                                    round(totalAmount, 2).toString()
                                )
                            }
                        } else {
                            // At least one field failed to parse. If other cost is not ".", the
                            // total shows other cost alone. Example: labour "." and other "5"
                            // shows 5. If other is ".", the label keeps its previous value.
                            if (etOtherCost.text.toString().trim() != ".") {
                                val totalAmount = etOtherCost.text.toString().toDouble()
                                tvTotal.text = context.getString(
                                    R.string.dollar_price, userData.currency_code,
                                    round(totalAmount, 2).toString()
                                )
                            }
                        }
                    } else {
                        // Other cost is empty, so the total is labour alone, or zero when labour
                        // does not parse.
                        var isNumber: Boolean
                        try {
                            BigDecimal(etLabourCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            if (etLabourCost.text.toString().trim() != ".") {
                                val totalAmount = etLabourCost.text.toString().toDouble()
                                tvTotal.text = context.getString(
                                    R.string.dollar_price, userData.currency_code,
                                    round(totalAmount, 2).toString()
                                )
                            }
                        } else {
                            tvTotal.text = context.getString(
                                R.string.dollar_price, userData.currency_code,
                                round(0.0, 2).toString()
                            )
                        }
                    }
                } else {
                    // Labour is empty, so the total is other cost alone. An unparseable other cost
                    // shows zero; a lone "." cannot reach the inner branch because it fails the
                    // BigDecimal check.
                    if (etOtherCost.text.toString().isNotEmpty()) {
                        var isNumber: Boolean
                        try {
                            BigDecimal(etOtherCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            if (etOtherCost.text.toString() != ".") {
                                val totalAmount = etOtherCost.text.toString().toDouble()
                                tvTotal.text = context.getString(
                                    R.string.dollar_price, userData.currency_code,
                                    round(totalAmount, 2).toString()
                                )
                            }
                        } else {
                            tvTotal.text = context.getString(
                                R.string.dollar_price, userData.currency_code,
                                round(0.0, 2).toString()
                            )
                        }
                    } else {
                        // Both fields are empty, so the total is reset to zero.
                        tvTotal.text = context.getString(
                            R.string.dollar_price, userData.currency_code,
                            round(0.0, 2).toString()
                        )
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Mirrors the labour watcher but writes through calculateTotalAmount. When both fields are
        // non-empty and one fails to parse, it shows zero. Example: labour "10" and other "."
        // gives 0 here, while the labour watcher leaves the label unchanged for the same text.
        etOtherCost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (etOtherCost.text.toString().isNotEmpty()) {
                    if (etLabourCost.text.toString().isNotEmpty()) {
                        var isNumber: Boolean
                        try {
                            BigDecimal(etOtherCost.text.toString())
                            BigDecimal(etLabourCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            if (checkDecimalString()) {
                                val totalAmount = etLabourCost.text.toString().toDouble() + etOtherCost.text.toString().toDouble()
                                // The sum is computed as a Double and rounded only for display.
                                // Example: 10.25 + 4.5 gives 14.75.
                                calculateTotalAmount(totalAmount)
                            }
                        } else {
                            calculateTotalAmount(0.0)
                        }
                    } else {
                        var isNumber: Boolean
                        try {
                            BigDecimal(etOtherCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            if (etOtherCost.text.toString() != ".") {
                                val totalAmount = etOtherCost.text.toString().toDouble()
                                calculateTotalAmount(totalAmount)
                            }
                        } else {
                            calculateTotalAmount(0.0)
                        }
                    }
                } else {
                    if (etLabourCost.text.toString().isNotEmpty()) {
                        var isNumber: Boolean
                        try {
                            BigDecimal(etLabourCost.text.toString())
                            isNumber = true
                        } catch (e: Exception) {
                            isNumber = false
                        }
                        if (isNumber) {
                            if (etLabourCost.text.toString().trim() != ".") {
                                val totalAmount = etLabourCost.text.toString().toDouble()
                                calculateTotalAmount(totalAmount)
                            }
                        } else {
                            calculateTotalAmount(0.0)
                        }
                    } else {
                        calculateTotalAmount(0.0)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Returns false only when both fields are exactly "." after trimming. Example: "." and "3"
     * returns true, and "." and "." returns false.
     */
    private fun checkDecimalString(): Boolean {
        return if (etOtherCost.text.toString().trim() == ".")
            !(etLabourCost.text.toString().trim() == ".")
        else true
    }

    /**
     * Formats the given amount with the dollar_price string. It re-reads the logged-in user on
     * each call instead of using the instance captured in init.
     */
    private fun calculateTotalAmount(totalAmount: Double) {
        val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
        tvTotal.text = context.getString(
            R.string.dollar_price, userData.currency_code,
            round(totalAmount, 2).toString()
        )
    }

    /**
     * Only labour is required; other cost and description may be empty. On failure it shows an
     * inline error and moves focus to the labour field.
     */
    private fun isValidate(): Boolean {
        when {
            TextUtils.isEmpty(etLabourCost.text.toString()) -> {
                etLabourCost.error = context.getString(R.string.val_enter_labour_cost)
                etLabourCost.requestFocus()
                return false
            }
            else -> return true
        }
    }

    /**
     * Amounts arrive in the order other, then labour, both already converted by the fetched rate;
     * the description is passed as typed.
     */
    interface OnItemClick {
        fun onItemClick(otherAmount: Double, labourAmount: Double, description: String)
    }

    fun setOnClickAction(clickListener: View.OnClickListener) {

    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * The dialog has been fully built in the constructor, so it can be shown straight away.
     */
    fun showDialog() {
        dialog.show()
    }

    /**
     * Does nothing unless the dialog is currently showing; dismiss removes its window.
     */
    fun hideDialog() {
        if (dialog != null) {
            if (dialog.isShowing) {
                dialog.hide()
                dialog.dismiss()
            }
        }
    }

    /**
     * Runs the rate request and converts both amounts with getTheLocalCurrencyValue. The field
     * text is read when the response arrives, so any edits made during the request are included.
     */
    private fun getCurrencyValueAPI(
        context: Context,
        activity: Activity,
        baseCurrency: String,
        targetCurrency: String
    ) {
        // When offline, no request is made and a network error snackbar is shown instead.
        if (Connectivity.isConnected(context)) {
            getCurrencyData(baseCurrency, targetCurrency)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ currencyResponse: CurrencyResponseModel? ->

                    if (currencyResponse != null) {
                        // A null response does nothing. A status other than AppConstants.SUCCESS
                        // shows the server's message.
                        if (currencyResponse.status==AppConstants.SUCCESS) {
                            // A missing rate falls back to the string "0.0" before conversion.
                            val currentRate = currencyResponse.data.rate?:"0.0"
                            // Labour is parsed directly, because the confirm handler already
                            // excluded empty and "." text.
                            val labourAmount =
                                getTheLocalCurrencyValue(
                                    etLabourCost.text.toString().toDouble(),
                                    currentRate
                                )
                            // Other cost is optional; empty or "." becomes 0.0 without conversion.
                            val otherCost: Double = if (etOtherCost.text.toString() != "") {
                                if (etOtherCost.text.toString().trim() != ".") {
                                    getTheLocalCurrencyValue(
                                        etOtherCost.text.toString().toDouble(),
                                        currentRate
                                    )
                                } else {
                                    0.0
                                }
                            } else {
                                0.0
                            }
                            // The dialog is not closed here; it stays open until hideDialog is
                            // called.
                            onItemClick?.onItemClick(otherCost, labourAmount, etDescription.text.toString())
                        } else {
                            showSnackBar(currencyResponse.message, activity)
                        }
                    }
                }) { e ->
                    KneebuUtils.dismissProgressDialog()
                    // Request or conversion errors are logged, any KneebuUtils progress dialog is
                    // dismissed, and a generic error snackbar is shown.
                    Log.e("API error", e.toString())
                    KneebuUtils.showSnackBar(context.getString(R.string.something_went_wrong), activity)
                }
        } else {
            showSnackBar(context.getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Builds the request map with base_currency and target_currency keys on a new APIServices
     * instance. The returned Observable is only executed when getCurrencyValueAPI subscribes to
     * it.
     */
    private fun getCurrencyData(
        baseCurrency: String,
        targetCurrency: String
    ): Observable<CurrencyResponseModel> {
        val requestParams = HashMap<String, String>()
        requestParams.put("base_currency", baseCurrency)
        requestParams.put("target_currency", targetCurrency)
        return APIServices().getApiInterface().getCurrency(requestParams)
    }

}
