/*
 * Shows the cached user's PayPal email in an edit field, lets the user clear it, validates a new
 * address and posts it to the server. Requests are RxJava observables that run on the io scheduler
 * and deliver results on the main thread. On success, the server's returned email is written into
 * the logged-in user, who is read via KneebuProviderApplication.getPref() and saved with loginUser
 * into this fragment's "pref_user" preferences. The success dialog's OK button then puts the
 * screen into read-only mode, and the reset button puts it back into edit mode.
 */
package com.welletix.provider.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.GetPaypalResponse
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UpdatePaypalAccountData : Fragment() {
    /**
     * Assigned in onViewCreated before any click listener exists, so the success path that passes
     * it to loginUser always finds it initialized.
     */
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_paypal_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.deposit_acc_detail))
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
        requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).setText(user.paypal_email)
        KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById<AppCompatButton>(R.id.btn_update_account_detail))
        // Switches to edit mode by hiding this button, showing the update button, and enabling and
        // clearing the field so a fresh address is typed.
        requireView().findViewById<AppCompatButton>(R.id.btn_reset_account_detail).setOnClickListener {
            requireView().findViewById<AppCompatButton>(R.id.btn_reset_account_detail).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_update_account_detail).visibility = View.VISIBLE
            requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).isEnabled = true
            requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).setText("")
        }

        // The request is sent only after isValidate passes, so an empty or malformed address never
        // reaches the server.
        requireView().findViewById<AppCompatButton>(R.id.btn_update_account_detail).setOnClickListener {
            if (isValidate()) {
                updatePaypalData()
            }
        }
    }

    private fun updatePaypalData() {
        // Connectivity is checked before the request is built; when offline, only a snackbar is
        // shown.
        if (Connectivity.isConnected(activity)) {
            updateEmail().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (!isAdded) return@subscribe
                        // The isAdded guard above stops the handler from calling requireView or
                        // requireActivity after the fragment is detached, since those calls would
                        // throw. A null response shows nothing.
                        if (response != null) {
                            if (response.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // The field and the cached user take the email echoed back by the
                                // server, not the typed text, and the user is saved after the
                                // dialog is shown.
                                val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                                user.paypal_email = response.data.paypal_email
                                requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).setText(response.data.paypal_email)
                                showSuccessDialog(response.message)
                                KneebuProviderApplication.loginUser(user, sharedPreferences, true)

                            } else {
                                // A non-success status shows the server's own message and leaves
                                // the screen in edit mode.
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { error ->
                        if (isAdded) {
                            // Network or parsing failures are logged and shown as a generic
                            // message; the field keeps the typed text.
                            Log.e("error", error.toString())
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                        }
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    private fun updateEmail(): Observable<GetPaypalResponse> {
        return APIServices().apiInterface.addPayPalDetails(requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).text.toString().trim())
    }


    private fun isValidate(): Boolean {
        // The empty check uses untrimmed text, so input of only spaces passes here. It then fails
        // the pattern check after trimming and shows the invalid-email message instead of the
        // enter-email one.
        if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).text.toString())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_email)), requireActivity())
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).text!!.trim { it <= ' ' }).matches()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.val_invalid_email)), requireActivity())
            return false
        }
        return true
    }

    /**
     * The dialog cannot be cancelled, so only its OK button closes it and switches the screen to
     * read-only.
     */
    private fun showSuccessDialog(message: String) {
        val alertDilog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.app_name))
        alertDilog.setCancelable(false)
        alertDilog.setMessage(message)
        alertDilog.setButton(DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(requireActivity(), getString(R.string.ok)), DialogInterface.OnClickListener { dialog, which ->
            alertDilog.dismiss()
            requireView().findViewById<AppCompatButton>(R.id.btn_reset_account_detail).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_update_account_detail).visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).isEnabled = false
        })
        alertDilog.show()
        // The width is set after show() so that the window exists; at 90% of screen width, a 1080
        // px screen gives 972 px.
        alertDilog.window!!.setLayout((KneebuUtils.getScreenWidth(requireActivity()) * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Follows the same connectivity check, threading and isAdded guards as updatePaypalData, but
     * only fills the field and leaves the cached user unchanged.
     */
    private fun getPaypalData() {
        if (Connectivity.isConnected(activity)) {
            getPaypal().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (!isAdded) return@subscribe
                        if (response != null) {
                            if (response.status == AppConstants.SUCCESS) {
                                requireView().findViewById<AppCompatEditText>(R.id.etEmailAddress).setText(response.data.paypal_email)
                            } else {
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { error ->
                        if (isAdded) {
                            Log.e("error", error.toString())
                            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                        }
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * A new APIServices is created for each call, and the request fires only when getPaypalData
     * subscribes.
     */
    private fun getPaypal(): Observable<GetPaypalResponse> {
        return APIServices().apiInterface.getPaypalData()
    }
}
