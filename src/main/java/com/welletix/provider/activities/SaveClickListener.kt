/*
 * Handles the save button on AccountDetailActivity. After the activity's own validation and a
 * connectivity check, it builds a Stripe BankAccount from the form fields and asks Stripe for a
 * bank-account token. The result goes to BankTokenCallback, which either stores the token id on
 * the activity and calls addBankDetailsWS, or shows an invalid-details snackbar.
 */
package com.welletix.provider.activities

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.welletix.provider.R
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import com.stripe.android.Stripe
import com.stripe.android.model.BankAccount

internal class SaveClickListener(val activity: AccountDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        KneebuUtils.hideKeyboard(activity, activity.findViewById<AppCompatButton>(R.id.btn_save_account_detail))

        // When isValidate returns false, the click does nothing further here.
        if (activity.isValidate()) {

            if (Connectivity.isConnected(activity)) {

                // The progress dialog stays up until BankTokenCallback dismisses it on success or
                // on error.
                KneebuUtils.showProgressDialog(activity, activity, false)

                val stripe = Stripe(activity, "YOUR_STRIPE_PUBLISHABLE_KEY")

                // Each field is trimmed of leading and trailing characters at or below a space,
                // which includes whitespace and control characters. The arguments are passed as
                // account number, country, currency and routing number.
                val bankAccount = BankAccount(
                        activity.findViewById<AppCompatEditText>(R.id.et_bank_acc_no).text.toString().trim { it <= ' ' },
                        activity.findViewById<AppCompatEditText>(R.id.et_country_name).text.toString().trim { it <= ' ' },
                        activity.findViewById<AppCompatEditText>(R.id.et_currency_name).text.toString().trim { it <= ' ' },
                        activity.findViewById<AppCompatEditText>(R.id.et_rounting_no).text.toString().trim { it <= ' ' })

                stripe.createBankAccountToken(bankAccount, BankTokenCallback(this))

            } else {

                // No token request is made while offline.
                val string = activity.getString(R.string.err_network_response)
                KneebuUtils.showSnackBar(KneebuUtils.getString(activity, string), activity)
            }
        }
    }
}
