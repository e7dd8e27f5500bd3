/*
 * Requests a password-reset one-time code by email or by SMS, depending on the "otp_type" extra
 * read in onCreate. That mode decides which input block is shown, which validation runs on submit,
 * and which fields forgotPassword puts in the request. doForgotPassword runs the request on an IO
 * thread and handles the reply on the main thread. On a success status, an alert's OK button opens
 * OTPVerificationActivity with the entered values. The activity is registered on GlobalBus between
 * onCreate and onDestroy so that language-refresh events can re-apply its labels.
 */
package com.welletix.provider.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.CountryCodeData
import com.welletix.provider.models.GetCountryCodeModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reset_password.*
import org.greenrobot.eventbus.Subscribe

class ResetPasswordActivity : BaseActivity() {
    /**
     * Only the exact values "email" and "sms" change anything. Any other value, including the
     * empty default when the extra is missing, leaves section visibility as the layout defines it
     * and makes submit do nothing.
     */
    private var otpVia: String = ""
    /**
     * Request code for CountryCodeActivity; onActivityResult matches on this same value.
     */
    private var successGetCountryCode = 12
    private var countryJsonList: List<CountryCodeData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // Must be paired with the unregister in onDestroy, so that message() gets events only
        // while this activity exists.
        GlobalBus.getBus().register(this)
        toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext,R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.reset_password))
        // For example, "sms" shows the mobile block and the SMS prompt and hides the email block.
        otpVia = intent.getStringExtra("otp_type") ?: ""
        initViews()
        if (otpVia == "email") {
            txt_otp_msg.text = KneebuUtils.getString(this, getString(R.string.please_enter_your_reg_email_add_otp))
            ll_email.visibility = View.VISIBLE
            ll_mobile.visibility = View.GONE
        }
        if (otpVia == "sms") {
            txt_otp_msg.text = KneebuUtils.getString(this, getString(R.string.please_enter_your_reg_mobile_add_otp))
            ll_email.visibility = View.GONE
            ll_mobile.visibility = View.VISIBLE
        }
        val userCountry = KneebuUtils.getUserCountry(this)
        val gson = Gson()
        val countryCodeModel: GetCountryCodeModel = gson.fromJson(
                KneebuUtils.loadJSONFromAsset(this),
                GetCountryCodeModel::class.java
        )

        // The asset JSON's country list is scanned for entries whose code equals the upper-cased
        // user country. Each match writes its calling code into the field, so the last match wins.
        // If nothing matches, the field keeps its hint.
        countryJsonList = countryCodeModel.data as MutableList<CountryCodeData>
        if (!TextUtils.isEmpty(userCountry.toUpperCase())) {
            for (countryCodeData in countryJsonList) {
                if (countryCodeData.code == userCountry.toUpperCase()) {
                    et_country_code.setText(getString(R.string.plus_, countryCodeData.callingCode))
                }
            }
        }

        // The picker's choice comes back through onActivityResult and replaces the prefilled code.
        et_country_code.setOnClickListener {
            val intent = Intent(this@ResetPasswordActivity, CountryCodeActivity::class.java)
            startActivityForResult(intent, successGetCountryCode)
        }

        btn_submit.setOnClickListener {
            KneebuUtils.hideKeyboard(this@ResetPasswordActivity, btn_submit)
            // The two checks are separate ifs, but otpVia can equal only one mode, so a tap sends
            // at most one request and sends none when validation fails.
            if (otpVia == "email" && checkValidationForEmail()) {
                doForgotPassword()
            }
            if (otpVia == "sms" && checkValidationForPhone()) {
                doForgotPassword()
            }

        }


    }

    private fun initViews() {
        txt_email.text = KneebuUtils.getString(this, getString(R.string.email))
        et_email_id.hint = KneebuUtils.getString(this, getString(R.string.enter_email))
        txt_code.text = KneebuUtils.getString(this, getString(R.string.code))
        et_country_code.hint = KneebuUtils.getString(this, getString(R.string.code))
        txt_mobile.text = KneebuUtils.getString(this, getString(R.string.Mobile))
        et_mobile_no.hint = KneebuUtils.getString(this, getString(R.string.enter_mobile_no))
        btn_submit.text = KneebuUtils.getString(this, getString(R.string.submit))
    }

    private fun checkValidationForEmail(): Boolean {
        if (et_email_id.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                    getString(R.string.val_enter_email)), this@ResetPasswordActivity)
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(et_email_id.text!!.trim { it <= ' ' }.toString()).matches()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                    getString(R.string.val_invalid_email)), this@ResetPasswordActivity)
            return false
        }
        return true
    }

    /**
     * Returns true only when both the country code and the mobile number are non-empty. The
     * number's digits or length are not checked.
     */
    private fun checkValidationForPhone(): Boolean {
        if (et_country_code.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                    getString(R.string.val_enter_country_code)), this@ResetPasswordActivity)
        } else if (TextUtils.isEmpty(et_mobile_no.text.toString())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                    getString(R.string.val_entermob_no)), this@ResetPasswordActivity)
        } else {
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply from the picker updates the code. A cancelled picker leaves the
        // current value as it was.
        if (requestCode == successGetCountryCode) {
            if (resultCode == Activity.RESULT_OK) {
                val send_country_code = data!!.getStringExtra("send_country_code")
                Log.d("CountryCode", send_country_code ?: "")
                et_country_code.setText(getString(R.string.plus_, send_country_code))
            }
        }
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar back arrow hides the keyboard and closes the screen. The event is still
            // passed on to super.
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this@ResetPasswordActivity, btn_submit)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    private fun doForgotPassword() {
        // When offline, no request is built and only the network error is shown.
        if (Connectivity.isConnected(this@ResetPasswordActivity)) {
            KneebuUtils.showProgressDialog(this@ResetPasswordActivity, this@ResetPasswordActivity, true)
            forgotPassword()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ responseBody ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            return@subscribe
                        }
                        if (null != responseBody) {
                            val status = responseBody.status
                            // Check the status of response
                            if (status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(responseBody.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(responseBody.message, this@ResetPasswordActivity)
                            }
                        }

                    }) { throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                                getString(R.string.something_went_wrong)), this@ResetPasswordActivity)
                    }
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,
                    getString(R.string.err_network_response)), this)
        }
    }
    /**
     * Builds the form map for forgetPassword. Any mode other than "email" is sent as SMS. In that
     * case the number joins the code field and the digits with "-"; for example, "+91" and "98765"
     * become "+91-98765". The "country" key is added only when a saved location exists.
     */
    private fun forgotPassword(): Observable<CommonModel> {
        val requestData = HashMap<String, String>()
        val apiServices = APIServices()

        if (otpVia == "email") {
            requestData["otp_via"] = "email"
            requestData["email"] = et_email_id.text.toString().trim()
            requestData["otptype"] = "forgotpassword"
        } else {
            requestData["otp_via"] = "sms"
            requestData["mobile_number"] = et_country_code.text.toString() + "-" + et_mobile_no.text
            requestData["otptype"] = "forgotpassword"
        }

        // The stored location is read twice, once to test for null and once to use.
        if (KneebuProviderApplication.getCurrentLatLong(KneebuProviderApplication.getPref()) != null) {
            val currentLatLong = KneebuProviderApplication.getCurrentLatLong(KneebuProviderApplication.getPref())
            requestData["country"] = currentLatLong!!.country_name
        }

        return apiServices.apiInterface.forgetPassword(requestData)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which dismisses it and opens
     * verification. This activity is not finished, so back from verification returns here.
     */
    private fun alertSuccess(message: String?) {
        val alertDialog = AlertDialog.Builder(
                this@ResetPasswordActivity, R.style.AlertDialogStyle)
                .create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                KneebuUtils.getString(this, getString(R.string.ok))) { _, _ ->
            alertDialog.dismiss()
            // The email and the mobile string are both passed whichever mode is active, with
            // "otp_type" telling which one was used. The mobile string is built the same way as in
            // forgotPassword, so it matches what was sent.
            startActivity(Intent(this@ResetPasswordActivity, OTPVerificationActivity::class.java)
                    .putExtra("activity", "OTP_FORGOT")
                    .putExtra("email", et_email_id.text.toString().trim())
                    .putExtra("otp_type", otpVia)
                    .putExtra("mobile_number", et_country_code.text.toString() + "-" + et_mobile_no.text))
        }
        alertDialog.show()
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Events are matched by comparing their text to the localized refresh_language string. A
        // match re-runs initViews. The OTP prompt and the toolbar title set in onCreate are not
        // reset by that call.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalBus.getBus().unregister(this)
    }
}
