/*
 * Collects a PayPal email address, validates it, sends it to the server and, on success, moves the
 * user into DrawerActivity as a fresh task. A tap on the save button runs isValidate and, only if
 * it passes, addPaypalData, which checks connectivity, shows a progress dialog and subscribes to
 * the request from paypalData on an IO thread, with results delivered on the main thread. A
 * success status opens showSuccessDialog, while other statuses and errors show a snackbar. The
 * success dialog's OK button writes three preference flags before starting DrawerActivity.
 */
package com.welletix.provider.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.GetPaypalResponse
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.activity_get_paypal_details.*

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PayPalDetailActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_paypal_details)
        KneebuUtils.hideKeyboard(this, btn_save_account_detail)
        initView()
        btn_save_account_detail.setOnClickListener {
            if (isValidate()) addPaypalData()
        }

        iv_back_arrow.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_save_account_detail)
            finish()
        }

        // Like the other labels, the toolbar title goes through KneebuUtils.getString rather than
        // using the raw resource string directly.
        common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.paypal_acc_details))

    }

    /**
     * Stops at the first failing check, shows its snackbar and returns false. The empty check
     * comes first, so "   " trims to empty and gets the enter-email message, while "abc" fails the
     * pattern and gets the invalid-email message.
     */
    private fun isValidate(): Boolean {
        when {
            TextUtils.isEmpty(etEmailAddress.text.toString().trim()) -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.val_enter_email)), this)
                return false
            }
            // Trims every character up to and including space before matching, so leading or
            // trailing whitespace alone never makes an address invalid.
            !Patterns.EMAIL_ADDRESS.matcher(etEmailAddress.text!!.trim { it <= ' ' }).matches() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.val_invalid_email)), this)
                return false
            }
        }
        return true
    }

    private fun initView() {
        txtPayPalTitle.text = KneebuUtils.getString(this,getString(R.string.please_enter_paypal_email))
        txtEmailAddress.text = KneebuUtils.getString(this,getString(R.string.email))
        etEmailAddress.hint = KneebuUtils.getString(this,getString(R.string.enter_email))
    }

    private fun addPaypalData() {
        // When offline, only the network error snackbar is shown and no request is made.
        if (com.welletix.provider.utils.Connectivity.isConnected(this)) {
            // The progress dialog is shown before subscribing and dismissed in the success,
            // failure and error branches below.
            KneebuUtils.showProgressDialog(this, this, false)
            paypalData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this.isDestroyed) {

                        } else {
                            // Results that arrive after the activity is destroyed are dropped by
                            // the check above, so no dialog or snackbar is touched on a dead
                            // activity.
                            if (response != null) {
                                // Any status other than AppConstants.SUCCESS is treated as a
                                // failure, and the server's own message is shown.
                                if (response.status == AppConstants.SUCCESS) {
                                    KneebuUtils.dismissProgressDialog()
                                    showSuccessDialog(response.message)
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(response.message, this)
                                }
                            }
                        }
                    }, Consumer { e ->
                        KneebuUtils.dismissProgressDialog()
                        // Errors are logged, and the user sees only a generic message.
                        Log.e("error", e.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this)
                    })

        } else KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
    }


    private fun paypalData(): Observable<GetPaypalResponse> {
        // Reads the email when called, trimmed in the same way as the empty check in isValidate.
        return APIServices().getApiInterface().addPayPalDetails(etEmailAddress.text.toString().trim())
    }

    private fun showSuccessDialog(message: String?) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        // Because the dialog is not cancelable, the OK button is the only way to leave it.
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(this,getString(R.string.ok)), DialogInterface.OnClickListener { di, i ->
            alertDialog.dismiss()
            val pref = KneebuProviderApplication.getPref()
            // Each flag is written through its own editor and apply call.
            pref.edit().putBoolean("check_user_via_signup", true).apply()
            pref.edit().putBoolean("show_bg_check_msg_dialog", false).apply()
            pref.edit().putBoolean("is_log_off", false).apply()
            // CLEAR_TASK together with NEW_TASK removes this activity and its back stack, so
            // pressing back from DrawerActivity does not return here.
            val intent = Intent(this@PayPalDetailActivity, DrawerActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        })
        alertDialog.show()
        val window = alertDialog.window
        // Sizes the dialog to 90% of the screen width, for example 972 px on a 1080 px screen,
        // with the height wrapping its content; this is done after show() so it applies to the
        // dialog's created window.
        window!!.setLayout((KneebuUtils.getScreenWidth(this) * 0.9f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
