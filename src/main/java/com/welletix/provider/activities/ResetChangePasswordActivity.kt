/*
 * Lets a user who has already verified a one-time code set a new password. onCreate reads the
 * email, code, mobile number and channel from the launching intent, masks both password fields and
 * strips spaces as they are typed. On submit, checkValidation gates doChangePassword, which checks
 * connectivity, shows a progress dialog and subscribes to changePassword's request on the io
 * scheduler, handling the reply on the main thread. A success status opens a dialog whose OK
 * button sets the stored is_login flag to false and starts SignInActivity in a cleared task, while
 * other statuses and errors show a snackbar. Back presses are ignored.
 */
package com.welletix.provider.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.AsteriskPasswordTransformationMethod
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*
import java.util.regex.Matcher
import java.util.regex.Pattern

class ResetChangePasswordActivity : BaseActivity() {

    /**
     * These four values come from intent extras in onCreate, each falling back to an empty string
     * when its extra is absent, and changePassword sends them as request parameters.
     */
    private var userEmail: String = ""
    private var userEnteredOtp: String = ""
    private var userMobileNo: String = ""
    /**
     * Selects which parameter set changePassword builds; only "email" and "sms" are recognised.
     */
    private var otpVia: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        toolbar.setBackgroundColor(ContextCompat.getColor(this@ResetChangePasswordActivity, R.color.colorPrimary))
        common_toolbar_title.text = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.reset_password))

        initViews()
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        userEmail = intent.getStringExtra("user_email") ?: ""
        userEnteredOtp = intent.getStringExtra("user_entered_otp") ?: ""
        userMobileNo = intent.getStringExtra("mobile_number") ?: ""
        otpVia = intent.getStringExtra("otp_type") ?: ""
        et_new_pass.transformationMethod = AsteriskPasswordTransformationMethod()
        et_confirm_pass.transformationMethod = AsteriskPasswordTransformationMethod()

        et_new_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Removes every space. The setText call fires afterTextChanged again, but that
                // second pass finds no spaces and stops. setSelection puts the cursor back at the
                // end, for example typing "ab c" leaves "abc" with the cursor at 3.
                val newString = s.toString().replace(" ", "")
                if (s.toString() != newString) {
                    et_new_pass.setText(newString)
                    et_new_pass.setSelection(newString.length)
                }
            }

            override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(char: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        et_confirm_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                // Strips spaces the same way as the new-password field, so the equality check in
                // checkValidation compares two space-free strings.
                val newString = e.toString().replace(" ", "")
                if (e.toString() != newString) {
                    et_confirm_pass.setText(newString)
                    et_confirm_pass.setSelection(newString.length)
                }
            }

            override fun beforeTextChanged(char: CharSequence?, position: Int, beforeSize: Int, afterSize: Int) {}
            override fun onTextChanged(char: CharSequence?, position: Int, currentPosition: Int, afterSize: Int) {}
        })

        bt_change_pw.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                KneebuUtils.hideKeyboard(this@ResetChangePasswordActivity, bt_change_pw)
                // The request is sent only when every validation check passes; otherwise the
                // failing check has already shown its message.
                if (checkValidation()) {
                    doChangePassword()
                }
            }
        })
    }

    private fun initViews() {
        txt_change_pass.text = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.new_pass))
        et_new_pass.hint = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.new_pass))
        txt_confirm_pass.text = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.confirm_new_pass))
        et_confirm_pass.hint = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.confirm_new_pass))
        bt_change_pw.text = KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.submit))
    }

    private fun isValidatePassword(password: String): Boolean {
        val pattern: Pattern
        val matcher: Matcher
        // Requires at least one uppercase letter, one digit and one of the listed symbols, plus 8
        // or more characters in total, and matches() must cover the whole string. For example
        // "Passw0rd!" passes, while "passw0rd!" fails for lack of an uppercase letter.
        var PASSWORD_REGEX = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@$%^&*-]).{8,}$"
        pattern = Pattern.compile(PASSWORD_REGEX)
        matcher = pattern.matcher(password)
        return matcher.matches()
    }

    private fun checkValidation(): Boolean {
        // Checks run in order and the first failure shows its message and returns false, so the
        // user sees one message at a time. The pattern check uses trimmed text, but the match
        // check compares the raw text of both fields.
        if (TextUtils.isEmpty(et_new_pass.text.toString())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.val_enter_new_password)), this@ResetChangePasswordActivity)
            return false
        } else if (!isValidatePassword(et_new_pass.text.toString().trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.valid_regrex_password)), this@ResetChangePasswordActivity)
            return false

        } else if (TextUtils.isEmpty(et_confirm_pass.text.toString())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.val_enter_confirm_new_password)), this@ResetChangePasswordActivity)
            return false

        } else if (et_new_pass.text.toString() != et_confirm_pass.text.toString()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.val_password_not_match)), this@ResetChangePasswordActivity)
            return false
        }
        return true
    }

    private fun doChangePassword() {
        // When there is no connection, only a network error snackbar is shown: no progress dialog
        // appears and no request is made.
        if (Connectivity.isConnected(this@ResetChangePasswordActivity)) {
            KneebuUtils.showProgressDialog(this@ResetChangePasswordActivity, this@ResetChangePasswordActivity, true)
            changePassword().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<CommonModel> {
                override fun accept(t: CommonModel?) {
                    // isDestroyed exists only from API 17, hence the version check. On those
                    // versions a reply arriving after the activity is destroyed is dropped without
                    // dismissing the dialog; on older versions it is always handled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                        return
                    } else {
                        if (t != null) {
                            if (t.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(t.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, this@ResetChangePasswordActivity)
                            }
                        }
                    }
                }

            }, object : Consumer<Throwable> {
                // Any error emitted by the request dismisses the progress dialog, logs the
                // throwable and shows a generic failure message.
                override fun accept(t: Throwable?) {
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", t.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.something_went_wrong)), this@ResetChangePasswordActivity)
                }

            })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.err_network_response)), this@ResetChangePasswordActivity)
        }
    }

    private fun changePassword(): Observable<CommonModel> {
        val apiServices = APIServices()
        val paramJsonObject = HashMap<String, String>()
        // The email channel sends email, password, otp and otp_via=email, and the sms channel
        // sends mobile_number in place of email. Any other otpVia value leaves the map empty when
        // it is sent.
        if (otpVia == "email") {
            paramJsonObject.put("password", et_new_pass.text.toString())
            paramJsonObject.put("email", userEmail)
            paramJsonObject.put("otp", userEnteredOtp)
            paramJsonObject.put("otp_via", "email")
        }
        if (otpVia == "sms") {
            paramJsonObject.put("mobile_number", userMobileNo)
            paramJsonObject.put("password", et_new_pass.text.toString())
            paramJsonObject.put("otp", userEnteredOtp)
            paramJsonObject.put("otp_via", "sms")
        }
        // doChangePassword subscribes to this Observable, choosing the io scheduler for the call
        // and the main thread for the reply.
        return apiServices.getApiInterface().changefpPassword(paramJsonObject)
    }

    private fun alertSuccess(message: String?) {
        // The dialog is not cancelable, so its OK button is the only way to close it.
        val alertDialog = AlertDialog.Builder(this@ResetChangePasswordActivity, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@ResetChangePasswordActivity, getString(R.string.ok))) { di, i ->
            et_new_pass.getText()!!.clear()
            et_confirm_pass.getText()!!.clear()
            alertDialog.dismiss()
            // Setting is_login to false in shared preferences makes the user sign in again with
            // the new password.
            KneebuProviderApplication.getPref().edit().putBoolean("is_login", false).apply()
            // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the back
            // stack, so SignInActivity becomes the only screen.
            startActivity(Intent(this@ResetChangePasswordActivity, SignInActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        alertDialog.show()
    }

    private fun setNavigationHomeAsUp() {
        // Only the action bar's own title is turned off, leaving common_toolbar_title, set in
        // onCreate, as the visible title.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * An empty override keeps the system back action from leaving this screen. The user leaves
     * through the success dialog or the toolbar instead.
     */
    override fun onBackPressed() {}
}
