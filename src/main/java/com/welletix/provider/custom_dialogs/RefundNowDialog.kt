/*
 * Shows a bottom-anchored dialog for refunding a completed booking. It works out the provider's
 * earning as paid amount minus app fee, and displays that earning and the non-refundable fee in
 * the user's currency symbol. As a percentage is typed, a text watcher recomputes the refund
 * amount and shows an error when the value is outside 0 to 100. The button repeats those range
 * checks, then opens a yes/no confirmation quoting the computed amount. Only "yes" hands the typed
 * percentage to the callback registered through setOnItemClick; showDialog and hideDialog open and
 * close the single dialog built in init.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.models.CompleteList
import com.welletix.provider.utils.DecimalDigitsInputFilter
import com.welletix.provider.utils.KneebuUtils

import java.math.BigDecimal

/**
 * The context is cast to DrawerActivity for snackbars and screen width, so it must be that
 * activity. completeList must carry non-null paid_amount and app_fee strings that parse as
 * numbers, or construction throws.
 */
class RefundNowDialog(
    var activity: Activity,
    internal var context: Context, var duration: String, completeList: CompleteList
) {

    /**
     * One dialog instance is created per object. Every view field below is looked up in its
     * content layout.
     */
    private val dialog: Dialog = Dialog(context, R.style.DialogSlideAnim)
    private lateinit var txtRefundAmtTitle:TextView
    private lateinit var txtDurationTitle:TextView
    private lateinit var txtPaidAmtTitle:TextView
    private lateinit var txtRefundPerTitle:TextView
    private lateinit var NonRefundPayFeeTitle:TextView
    private lateinit var etRefundPercentage: EditText
    private lateinit var txtRefundTotalAmtTitle:TextView
    private lateinit var btnRefundNow:AppCompatButton
    private lateinit var txtPercentageErrorMsg:TextView
    private lateinit var txtDuration: TextView
    private lateinit var txtProviderEarnings: TextView

    private lateinit var txtTotalRefundAmt: TextView
    private lateinit var txtNonRefundableFee: TextView
    private var onItemClick: OnItemClick? = null
    /**
     * The base the refund percentage applies to, with the app fee excluded. For example, paid 50
     * and fee 5 gives 45.
     */
    private var totalEarning: Double = 0.0

    init {
        totalEarning = (completeList!!.paid_amount!!.toDouble() - completeList!!.app_fee!!.toDouble())
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the soft keyboard closed when the dialog first appears.
        dialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_refund_now)
        // A transparent window background combined with bottom gravity and full width makes the
        // dialog appear as a sheet along the bottom edge.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.getWindow()!!.setGravity(Gravity.BOTTOM)
        dialog.getWindow()!!
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)


        // These lookups only work because setContentView ran first; calling findViewById earlier
        // would return null and fail on the non-null fields.
        txtRefundAmtTitle = dialog!!.findViewById(R.id.txt_refund_amt_title)
        txtDurationTitle = dialog!!.findViewById(R.id.txt_duration_title)
        txtPaidAmtTitle = dialog!!.findViewById(R.id.txt_paid_amt_title)
        txtRefundPerTitle = dialog!!.findViewById(R.id.txt_refund_amt_in_percentage)
        NonRefundPayFeeTitle = dialog!!.findViewById(R.id.non_refundable_service_fee)
        etRefundPercentage = dialog!!.findViewById(R.id.et_refund_percentage)
        txtRefundTotalAmtTitle = dialog!!.findViewById(R.id.txt_refund_total_amt_title)
        btnRefundNow = dialog!!.findViewById(R.id.btn_refund_now)
        txtPercentageErrorMsg = dialog!!.findViewById(R.id.txt_per_error)
        txtDuration = dialog!!.findViewById(R.id.txt_duration)
        txtProviderEarnings = dialog!!.findViewById(R.id.txt_provider_earnings)
        txtTotalRefundAmt = dialog!!.findViewById(R.id.txt_total_refund_amount)
        txtNonRefundableFee = dialog!!.findViewById(R.id.txt_non_refundable_amt)


        txtRefundAmtTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.refund_payment)))
        txtDurationTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.duration)))
        txtPaidAmtTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.paid_amt)))
        txtRefundPerTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.refund)))
        NonRefundPayFeeTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.non_refundable_service_fee)))
        etRefundPercentage.setHint(KneebuUtils.getString(activity, activity.getString(R.string.enter_refund_amt)))
        txtRefundTotalAmtTitle.setText(KneebuUtils.getString(activity, activity.getString(R.string.refund_Amount)))
        btnRefundNow.setText(KneebuUtils.getString(activity, activity.getString(R.string.refund_now)))

        etRefundPercentage.setFilters(arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2)))

        txtDuration!!.setText(duration)
        totalEarning = (completeList!!.paid_amount!!.toDouble() - completeList!!.app_fee!!.toDouble())

        // The logged-in user must exist, or !! throws. Its currency_symbol is put in front of
        // every amount label.
        val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()!!);
        // Rounding applies to the displayed text only. The refund calculation keeps using the
        // unrounded totalEarning.
        txtProviderEarnings!!.setText(context.getString(R.string.dollar_price,userData!!.currency_symbol,
             KneebuUtils.round(totalEarning, 2).toString()))
        txtNonRefundableFee!!.setText(context.getString(R.string.dollar_price,userData!!.currency_symbol, completeList!!.app_fee))
       // The refund amount starts as the zero-value string until a valid percentage is typed.
       txtTotalRefundAmt!!.setText(context.getString(R.string.dollar_with_zero,userData!!.currency_symbol))

        etRefundPercentage!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    // An empty field resets the amount to zero and hides the error.
                    if (etRefundPercentage.getText().toString().length > 0) {
                           var isNumber = false
                            try {
                                // BigDecimal parsing is used only as a numeric test. Partial input
                                // such as "." or "-" throws here, leaves isNumber false and falls
                                // through to the reset branch.
                                BigDecimal(etRefundPercentage.getText().toString())
                                isNumber = true
                            } catch (e: Exception) {
                            }
                            if (isNumber) {
                                val percentage = (etRefundPercentage.getText().toString()!!.toDouble())
                                // The amount is shown even when the percentage is out of range.
                                // For example, 50 on an earning of 45 shows 22.5, and 150 shows
                                // 67.5 while the error also appears.
                                txtTotalRefundAmt!!.setText(context.getString(R.string.dollar_price,userData.currency_symbol,
                                    KneebuUtils.round(percentage * totalEarning / 100, 2).toString()))
                                // Boundaries: 0 gives the "more than 0" error, 100 is accepted and
                                // hides the error, and 100.01 gives the "less than 100" error.
                                if (s.toString().toDouble() <= 0) {
                                    txtPercentageErrorMsg!!.setVisibility(View.VISIBLE)
                                    txtPercentageErrorMsg!!.setText(KneebuUtils.getString(activity, context.getString(R.string.refund_per_more_than_0)))

                                }
                                else if (s.toString().toDouble() > 100) {
                                    txtPercentageErrorMsg!!.setVisibility(View.VISIBLE)
                                    txtPercentageErrorMsg!!.setText(KneebuUtils.getString(activity, context.getString(R.string.refund_per_less_than_100)))

                                }
                                else {
                                    txtPercentageErrorMsg!!.setVisibility(View.GONE)
                                }

                            } else {
                                // Non-numeric text is treated like an empty field.
                                txtTotalRefundAmt!!.setText(context.getString(R.string.dollar_with_zero,userData.currency_symbol))
                                txtPercentageErrorMsg!!.setVisibility(View.GONE)
                            }

                    } else {
                        txtPercentageErrorMsg!!.setVisibility(View.GONE)
                        txtTotalRefundAmt!!.setText(context.getString(R.string.dollar_with_zero,userData.currency_symbol))
                    }
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

        // The watcher's error label never disables the button, so the click handler checks the
        // same rules again before confirming.
        btnRefundNow!!.setOnClickListener(object : View.OnClickListener {
           override fun onClick(view: View) {
               // Trimming makes a whitespace-only field count as empty.
               if (TextUtils.isEmpty(etRefundPercentage!!.getText().trim().toString())) {
                   KneebuUtils.showSnackBar(
                       KneebuUtils.getString(activity,context.getString(R.string.val_enter_refund_per)),
                       (context as DrawerActivity)
                   )
               } else if (etRefundPercentage!!.getText().toString().equals(".")) {
               } else if (etRefundPercentage!!.getText().toString().toDouble() <= 0) {
                   // A value of 0 or below is rejected with a snackbar on the DrawerActivity.
                   KneebuUtils.showSnackBar(
                       KneebuUtils.getString(activity,context.getString(R.string.refund_per_more_than_0)),
                       (context as DrawerActivity)
                   )
               } else if (etRefundPercentage!!.getText().toString().toDouble() > 100) {
                   // A value above 100 is rejected; exactly 100 passes to the confirmation.
                   KneebuUtils.showSnackBar(
                       KneebuUtils.getString(activity,context.getString(R.string.refund_per_less_than_100)),
                       (context as DrawerActivity)
                   )
               } else {

                   // The keyboard is hidden before the confirmation so it does not cover the
                   // alert.
                   KneebuUtils.hideKeyboard(context, btnRefundNow!!)
                   // This local name shadows the field, so the dismiss calls in both buttons close
                   // only the confirmation and leave the refund dialog open.
                   val dialog =
                       AlertDialog.Builder(context, R.style.AlertDialogStyle).create()
                   dialog!!.setTitle(context.getString(R.string.app_name))
                   dialog!!.setCancelable(false)
                   // The message reuses the label text the watcher last wrote, so it quotes the
                   // same rounded amount with its currency symbol. completeList.users must be
                   // non-null or !! throws here.
                   dialog!!.setMessage(KneebuUtils.getString(activity,context.getString(R.string.please_confirm_to_refund))
                           + " " + txtTotalRefundAmt!!.getText().toString()
                               .trim() + " to " + completeList!!.users!!.first_name
                   )

                   // "No" only closes the confirmation; the entered percentage stays in the field.
                   dialog!!.setButton(
                       DialogInterface.BUTTON_NEGATIVE,
                       KneebuUtils.getString(activity, context.getString(R.string.no)),
                       DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                   dialog!!.setButton(
                       DialogInterface.BUTTON_POSITIVE,
                       KneebuUtils.getString(activity, context.getString(R.string.yes)),
                       object : DialogInterface.OnClickListener {
                           override fun onClick(di: DialogInterface, i: Int) {
                               // Refers to the shadowing confirmation dialog, not the refund
                               // dialog.
                               dialog!!.dismiss()
                               if (onItemClick != null)
                                   // The callback receives the raw percentage, which is within (0,
                                   // 100] at this point, not the computed amount. Nothing here
                                   // closes the refund dialog.
                                   onItemClick!!.onItemClick(etRefundPercentage.getText().toString()!!.toDouble())
                           }
                       })
                   dialog!!.show()

                   // The width is applied after show(), once the window exists. It is 95 percent
                   // of screen width, for example 1080 px becomes 1026.
                   val window: Window? = dialog!!.getWindow()
                   if (window != null) {
                       val width = KneebuUtils.getScreenWidth(context as DrawerActivity)
                       window.setLayout((width * 0.95f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                   }



               }

           }
        })
    }

    /**
     * Method to hide dialog from page.
     */
    fun hideDialog() {
        // Acts only while the dialog is showing; it hides the dialog and then dismisses it.
        if (dialog != null) {
            if (dialog!!.isShowing()) {
                dialog!!.hide()
                dialog!!.dismiss()
            }
        }
    }

    /**
     * Method to display dialog on page.
     */
    fun showDialog() {
        // Shows the dialog that was fully set up in init.
        dialog!!.show()
    }

    /**
     * Stores the listener used by the confirmation's "yes" button. If no listener is set,
     * confirming just closes the alert.
     */
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    fun setOnClickAction(clickListener: View.OnClickListener) {
    }

    /**
     * Callback contract for a confirmed refund; the argument is the parsed percentage text.
     */
    interface OnItemClick {
        fun onItemClick(refundPercentage: Double)
    }

}
