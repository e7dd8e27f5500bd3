package com.welletix.provider.activities

import android.util.Log
import com.welletix.provider.R
import com.welletix.provider.utils.KneebuUtils
import com.stripe.android.TokenCallback
import com.stripe.android.model.Token

internal class BankTokenCallback(private val clickListener: SaveClickListener) : TokenCallback {

    /**
     * Called when a [Token] is successfully created
     *
     * @param token The Stripe [Token] that was created
     */
    override fun onSuccess(token: Token?) {

        // The dialog is dismissed before the save call, which may show its own progress.
        KneebuUtils.dismissProgressDialog()
        // Throws if the token arrives null.
        clickListener.activity.bankAccToken = token!!.id.toString()
        clickListener.activity.addBankDetailsWS()
    }

    /**
     * Called when the [Token] could not be created
     *
     * @param error an [Exception] containing information about
     * the error
     */
    override fun onError(error: Exception?) {

        // On failure the progress dialog is closed and a generic invalid bank details message is
        // shown; the exception is only logged.
        KneebuUtils.dismissProgressDialog()
        Log.d("onError", error.toString())
        KneebuUtils.showSnackBar(KneebuUtils.getString(clickListener.activity, clickListener.activity.getString(R.string.invalid_bank_details)), clickListener.activity)

    }

}
