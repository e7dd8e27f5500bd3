/*
 * Runs one OTP screen for three flows, chosen by the "activity" intent extra: sign-up, change
 * password and forgot password. onCreate copies the extras into the email, mobileNumber, otpVia
 * and newPassword fields, and the sign-up and change password flows request an OTP right away.
 * After that, the submit and resend listeners branch on fromActivity to the matching verify or
 * resend method. Each request method builds a parameter map from those shared fields, runs it on
 * the io scheduler and handles the result on the main thread, where it dismisses the progress
 * dialog and then shows a dialog, a snackbar or the next screen. Sign-up registers the user only
 * after the server accepts the OTP. The activity stays registered on GlobalBus from onCreate to
 * onDestroy so that it can refresh its texts when the language changes.
 */
package com.welletix.provider.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.SendSignUpDataModel
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_otp_verification.*

import okhttp3.MultipartBody

import org.greenrobot.eventbus.Subscribe

/**
 * Implemented OTPVerificationActivity screen which will be used
 * for checking OTP is proper or not
 */
class OTPVerificationActivity : BaseActivity() {

    /**
     * Assigned in onCreate only after the flow-specific setup. It is read only by the verify and
     * registration builders, which run from button clicks after onCreate has returned.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the flow key from the "activity" extra: "OTP_SIGN_UP", "change_password" or
     * "OTP_FORGOT". Any other value sets no OTP message, and both submit and resend then do
     * nothing.
     */
    private var fromActivity = ""
    private var email = ""
    private var mobileNumber = ""
    /**
     * Set only in the change_password flow, and sent as new_password together with the OTP in
     * checkChangePassOTPVerification.
     */
    private var newPassword = ""
    /**
     * Holds "email" or "sms". Most builders send anything other than "email" the sms way.
     * checkOTPVerificationForFP fills its map only for these two exact values.
     */
    private var otpVia = ""

    /**
     * Overrides onCreate() method and show data accordingly
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)

        // Paired with the unregister in onDestroy, so message() receives language refresh events
        // for the whole life of the screen.
        GlobalBus.bus.register(this)
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        // The action bar title is hidden in setNavigationHomeAsUp, so this custom title view is
        // the only title shown.
        common_toolbar_title.text = KneebuUtils.getString(this,getString(R.string.verification))

        //getData from previous activity
        fromActivity = intent.getStringExtra("activity") ?: ""

        //bind views
        initViews()

        //checks activity name
        when (fromActivity) {
            "OTP_SIGN_UP" -> {
                //SignUp data Json
                val signUpJson = intent.getStringExtra("sign_up_json")
                // sign_up_json carries the whole SendSignUpDataModel as JSON. It is parsed here
                // only for the email and phone, and registrationWS parses it again for the form
                // fields.
                val sendSignUpDataModel: SendSignUpDataModel = Gson().fromJson(signUpJson, SendSignUpDataModel::class.java)
                //OTP send via tpe
                otpVia = intent.getStringExtra("otp_type") ?: ""
                email = sendSignUpDataModel.email
                // Country code and phone are joined with a dash. For example, code "1" and phone
                // "5551234" give "1-5551234", which is both displayed and sent as mobile_number.
                mobileNumber = sendSignUpDataModel.country_code + "-" + sendSignUpDataModel.phone
                //check otp via email
                if (otpVia == "email") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString( R.string.please_enter_6_digit_otp))
                    txt_otp_via_detail.text = email
                }
                //checks otp via sms
                if (otpVia == "sms") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString(R.string.please_enter_6_digit_otp_for_mobile))
                    txt_otp_via_detail.text = mobileNumber
                }
                // Sign-up sends its first OTP as soon as the screen opens, and the resend button
                // repeats this same call.
                getOTPOptionsVerification(otpVia)
            }
            "change_password" -> {
                email = intent.getStringExtra("email") ?: ""
                mobileNumber = intent.getStringExtra("mobile_number") ?: ""
                //OTP send via tpe
                otpVia = intent.getStringExtra("otp_type") ?: ""
                //get data from previous activity
                newPassword = intent.getStringExtra("changepass_value") ?: ""
                //check otp via email
                if (otpVia == "email") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString( R.string.please_enter_6_digit_otp))
                    txt_otp_via_detail.text = email
                }
                //checks otp via sms
                if (otpVia == "sms") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString(R.string.please_enter_6_digit_otp_for_mobile))
                    txt_otp_via_detail.text = mobileNumber
                }
                // Change password also requests its OTP on open. The forgot password branch below
                // makes no request here and only sends one on resend.
                callSendOTPForChangePasswdWS()
            }
            "OTP_FORGOT" -> {
                email = intent.getStringExtra("email") ?: ""
                //OTP send via tpe
                otpVia = intent.getStringExtra("otp_type") ?: ""
                mobileNumber = intent.getStringExtra("mobile_number") ?: ""
                //check otp via email
                if (otpVia == "email") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString( R.string.please_enter_6_digit_otp))
                    txt_otp_via_detail.text = email
                }
                //checks otp via sms
                if (otpVia == "sms") {
                    txt_otp_message.text = KneebuUtils.getString(this,getString(R.string.please_enter_6_digit_otp_for_mobile))
                    txt_otp_via_detail.text = mobileNumber
                }
            }
        }

        // get shared preferences
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        //Animation on View
       btn_submit.animate().alpha(0.7f)
        btn_submit.isEnabled = false
        /**
         * start verification process on submit button click
         */
        btn_submit.setOnClickListener {
            KneebuUtils.hideKeyboard(this@OTPVerificationActivity,btn_submit)
            // checkValidation repeats the length check, so a click with fewer than six characters
            // shows a snackbar instead of calling the server.
            if (checkValidation()) {
                if (fromActivity == "OTP_FORGOT") {
                    doOTPVerificationForFP()
                } else if (fromActivity == "change_password") {
                    doChangePassOTPVerification()
                } else if (fromActivity == "OTP_SIGN_UP") {
                    doSignUpOTPVerification()
                }
            }
        }

        /**
         * enable the submit button only when a 6 digit OTP is entered
         */
        //Add listener
        txt_pin_entry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Exactly six characters enables the button. For example, five characters, or
                // seven if the field allows them, keep it at alpha 0.7 and disabled.
                if (s != null && s.length == 6) {
                    btn_submit.animate().alpha(1f)
                    btn_submit.isEnabled = true

                } else {
                    btn_submit.animate().alpha(0.7f)
                    btn_submit.isEnabled = false

                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        /**
         * Resend OTP on button click
         */
        txt_resend_otp.setOnClickListener {
            KneebuUtils.hideKeyboard(this@OTPVerificationActivity,btn_submit)
            // Each flow resends through its own endpoint: forgetPassword for forgot password,
            // getOTP with otptype changepassword, or getOTP with otptype signup.
            if (fromActivity == "OTP_FORGOT") {
                doForgotPassword()
            } else if (fromActivity == "change_password") {
                //Send Resend Otp network call for change password
                callSendOTPForChangePasswdWS()
            } else if (fromActivity == "OTP_SIGN_UP") {
                getOTPOptionsVerification(otpVia)
            }
        }
    }

    /**
     * Set translated string value for views from string file of respected locale
     * (internationalization or localization)
     */
    private fun initViews(){
        // Also called from message() when the language changes, so it sets only the texts that are
        // the same in every flow. The flow-specific OTP message is set once in onCreate.
        txt_enter_otp.text = KneebuUtils.getString(this,getString(R.string.enter_otp))
        btn_submit.text = KneebuUtils.getString(this,getString(R.string.submit))
        txt_resend_otp.text = KneebuUtils.getString(this,getString(R.string.resend_otp))
    }


    /**
     * Network call to send OTP on end user's email id and phone number
     */
    private fun sendOTPForChangePass(): Observable<CommonModel> {
        // Any otpVia other than "email" goes the sms way. For example, "sms" sends otp_via=sms,
        // mobile_number and otptype=changepassword to getOTP, the same endpoint sendOTP uses with
        // otptype=signup.
        var params = HashMap<String, String>()
        val apiService = APIServices()

        if (otpVia == "email") {
            params["otp_via"] = "email"
            params["email"] = email
            params["otptype"] = "changepassword"
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = mobileNumber
            params["otptype"] = "changepassword"
        }
        return apiService.apiInterface.getOTP(params)
    }

    /**
     * Send OTP for change password to user's email id or mobile number
     */
    private fun callSendOTPForChangePasswdWS() {
        // Every request method in this class follows the same steps: check connectivity, show a
        // progress dialog, subscribe on io, observe on the main thread, and dismiss the dialog in
        // each result and error branch.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            sendOTPForChangePass().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // Skips all UI work if the activity was destroyed while the request
                            // ran. isDestroyed exists only from API 17, so older devices go on
                            // without this check.
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // Clears any partly typed code so the new OTP is entered fresh.
                                // Through the text watcher, this also disables submit again.
                                txt_pin_entry.setText("")
                                // With isFinish false, the screen stays open after OK so the new
                                // code can be entered.
                                alertSuccess(result.message, false)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        // The throwable is only logged; the user sees the generic
                        // something_went_wrong text rather than the error detail.
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    /**
     * Resend OTP for Forgot Password to user's email id and mobile number
     */
    private fun doForgotPassword() {
        // The resend path for forgot password calls forgetPassword again with the same channel. On
        // success it clears the field and keeps the screen open.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            forgotPassword().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                txt_pin_entry.setText("")
                                alertSuccess(result.message, false)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)

                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)

        }
    }

    /**
     * Validates that a full 6 digit OTP was entered
     */
    private fun checkValidation(): Boolean {
        var isValid = true
        val strPinEntry = txt_pin_entry.text.toString()
        // Only a short entry fails. The text watcher already keeps submit disabled unless the
        // field holds exactly six characters.
        if (strPinEntry.length < 6) {
            isValid = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.val_enter_pin)), this)
        }
        return isValid
    }

    /**
     * Resend OTP for Forgot Password using OTPs
     */
    private fun doResendOTPForgotPassword() {
        // Sends the same forgotPassword request and handles the result the same way as
        // doForgotPassword.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            forgotPassword().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                txt_pin_entry.setText("")
                                alertSuccess(result.message, false)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)

                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    /**
     *
     * @return call the service
     */
    private fun forgotPassword(): Observable<CommonModel> {
        // Unlike the change password and sign-up builders, this map carries no otptype. Only the
        // channel and its target are sent to forgetPassword.
        var params = HashMap<String, String>()
        val apiService = APIServices()

        if (otpVia == "email") {
            params["otp_via"] = "email"
            params["email"] = email
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = mobileNumber
        }
        return apiService.apiInterface.forgetPassword(params)
    }

    /**
     * Check the OTP verification for sending the verification for change password
     */

    private fun doChangePassOTPVerification() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            // On success, alertSuccess is called with isFinish true. After OK, the caller receives
            // RESULT_OK and this screen closes.
            checkChangePassOTPVerification()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(result.message, true)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    private fun checkChangePassOTPVerification(): Observable<CommonModel> {
        var params = HashMap<String, String>()
        val apiService = APIServices()

        // The branches differ only in the target: email for "email", mobile_number otherwise. The
        // OTP and newPassword are sent in both cases.
        if (otpVia == "email") {
            params["otp_via"] = "email"
            params["email"] = email
            // trim() drops spaces around the typed code. The server gets the OTP and the new
            // password in one changePassword call, so verifying the code and changing the password
            // happen in one request.
            params["otp"] = txt_pin_entry.text.toString().trim()
            params["new_password"] = newPassword
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = mobileNumber
            params["otp"] = txt_pin_entry.text.toString().trim()
            params["new_password"] = newPassword
        }
        return apiService.apiInterface.changePassword(params)
    }

    /**
     * Verify the entered OTP for forgot password and open the reset password screen
     */
    private fun doOTPVerificationForFP() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            checkOTPVerificationForFP()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // This screen is not finished, so back returns here.
                                // ResetChangePasswordActivity receives both targets, the channel
                                // and the code the server just accepted.
                                this@OTPVerificationActivity.startActivity(Intent(this@OTPVerificationActivity, ResetChangePasswordActivity::class.java)
                                        .putExtra("user_email", email)
                                        .putExtra("mobile_number", mobileNumber)
                                        .putExtra("otp_type", otpVia)
                                        .putExtra("user_entered_otp", txt_pin_entry.text.toString().trim()))
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    /**
     * Checks OTP verification for FP and returns vs CommonModel
     */
    private fun checkOTPVerificationForFP(): Observable<CommonModel> {
        val apiService = APIServices()
        val params = HashMap<String, String>()

        // These are two separate ifs rather than if/else. With any other otpVia, checkFPCode
        // receives an empty map.
        if (otpVia == "email") {
            params["email"] = email
            params["otp_via"] = "email"
            params["otp"] = txt_pin_entry.text.toString().trim()
            params["device_type"] = "android"
            // The stored device_token is used when present, with KneebuUtils.getFirebaseToken() as
            // the default. A null result becomes an empty string here, while the sign-up builders
            // assert non-null with !!.
            params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken()) ?: ""
        }
        if (otpVia == "sms") {
            params["mobile_number"] = mobileNumber
            params["otp_via"] = "sms"
            params["otp"] = txt_pin_entry.text.toString().trim()
            params["device_type"] = "android"
            params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken()) ?: ""
        }

        return apiService.apiInterface.checkFPCode(params)
    }


    /**
     * Verify the entered OTP for sign up and register the user when it is valid
     */
    private fun doSignUpOTPVerification() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            checkSignUpOTPVerification().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                // The progress dialog is dismissed before callRegistrationWS,
                                // which shows its own. Registration therefore happens only after
                                // verifyOTP reports success.
                                KneebuUtils.dismissProgressDialog()
                                //Make Registration call if OTP is proper
                                callRegistrationWS()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    /**
     * Register the user
     */
    private fun callRegistrationWS() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            registrationWS().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // Stores the returned user through loginUser, with this activity's
                                // preferences and the flag true, before any navigation.
                                KneebuProviderApplication.loginUser(result.data, sharedPreferences, true)
                                // Adds the provider to the Firebase database under the server id.
                                // The name is built from the fullname string resource with first
                                // and last name, plus the profile image and the value 1.
                                val firebaseCustomerModel = FirebaseCustomerModel(getString(R.string.fullname, result.data.first_name, result.data.last_name), result.data.profile_image, 1)
                                FirebaseHelper.addNewProvider(result.data.id, firebaseCustomerModel)

                                // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                // back from SelectCategoryActivity cannot return to the sign-up
                                // screens. finish() also closes this screen explicitly.
                                this@OTPVerificationActivity.startActivity(Intent(this@OTPVerificationActivity,
                                        SelectCategoryActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)
        }
    }

    /**
     * Register the user with all the details
     */
    private fun registrationWS(): Observable<SignUpModel> {
        //get data from previous activity
        val signUpJson = intent.getStringExtra("sign_up_json")
        // Parses the sign_up_json extra again rather than reading a field kept from onCreate.
        val sendSignUpDataModel: SendSignUpDataModel = Gson().fromJson(signUpJson, SendSignUpDataModel::class.java)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // profile_image is added only when it is non-empty. The other fields below are added as
        // they are.
        if (!TextUtils.isEmpty(sendSignUpDataModel.profile_image))
            builder.addFormDataPart("profile_image", sendSignUpDataModel.profile_image)
        builder.addFormDataPart("first_name", sendSignUpDataModel.first_name)
        builder.addFormDataPart("last_name", sendSignUpDataModel.last_name)
        builder.addFormDataPart("email", sendSignUpDataModel.email)
        builder.addFormDataPart("country_code", sendSignUpDataModel.country_code)
        builder.addFormDataPart("phone", sendSignUpDataModel.phone)
        builder.addFormDataPart("password", sendSignUpDataModel.password)
        builder.addFormDataPart("country", sendSignUpDataModel.country)
        builder.addFormDataPart("state", sendSignUpDataModel.state)
        builder.addFormDataPart("state_code", sendSignUpDataModel.state_code)
        builder.addFormDataPart("latitude", sendSignUpDataModel.latitude)
        builder.addFormDataPart("longitude", sendSignUpDataModel.longitude)
        builder.addFormDataPart("currency_symbol", sendSignUpDataModel.currencySymbol)
        builder.addFormDataPart("currency_code", sendSignUpDataModel.currencyCode)
        builder.addFormDataPart("ssn", sendSignUpDataModel.ssn)
        builder.addFormDataPart("dob", sendSignUpDataModel.dob)
        builder.addFormDataPart("address", sendSignUpDataModel.address)
        builder.addFormDataPart("city", sendSignUpDataModel.city)
        builder.addFormDataPart("postcode", sendSignUpDataModel.postcode)
        // is_verified is always sent as "0" and device_type as "android", whatever the parsed
        // model contains.
        builder.addFormDataPart("is_verified", "0")
        builder.addFormDataPart("device_type", "android")
        // The device token comes from the same preference key and default as in the verify
        // builders, but here !! asserts it is non-null.
        builder.addFormDataPart("device_token", sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken())!!)
        builder.addFormDataPart("background_check", sendSignUpDataModel.background_check)
        builder.addFormDataPart("ip", sendSignUpDataModel.ip)
        builder.addFormDataPart("spoken_language", sendSignUpDataModel.spoken_language)
        builder.addFormDataPart("id_document", sendSignUpDataModel.id_document)
        builder.addFormDataPart("u_country_code", sendSignUpDataModel.countryNameCode)
        // company_id is parsed as an int and sent only when it is nonzero. For example, "0" omits
        // the part and "12" sends it. A non-numeric value makes parseInt throw
        // NumberFormatException.
        if (Integer.parseInt(sendSignUpDataModel.company_id) != 0)
            builder.addFormDataPart("company_id", sendSignUpDataModel.company_id)
        return APIServices().apiInterface.signup(builder.build())
    }

    /**
     * Validate the OTP from server
     */
    private fun checkSignUpOTPVerification(): Observable<CommonModel> {
        val params = HashMap<String, String>()
        val apiService = APIServices()

        if (otpVia == "email") {
            params["otp_via"] = "email"
            params["email"] = email
            params["otp"] = txt_pin_entry.text.toString().trim()
            // Each branch sends signupotp as the string "1" plus the device fields, together with
            // the trimmed code, to verifyOTP.
            params["signupotp"] = 1.toString()
            params["device_type"] = "android"
            params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken())!!
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = mobileNumber
            params["otp"] = txt_pin_entry.text.toString().trim()
            params["signupotp"] = 1.toString()
            params["device_type"] = "android"
            params["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken())!!
        }
        return apiService.apiInterface.verifyOTP(params)
    }

    /**
     * Get the OTP options for verification
     */
    private fun getOTPOptionsVerification(otpType: String) {
        // Used both when the screen opens and on resend for sign-up. On success it shows
        // showSuccessDialog, which never closes the screen.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            sendOTP(otpType).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (this@OTPVerificationActivity.isDestroyed) return@subscribe
                        }
                        if (result != null) {
                            if (result.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                txt_pin_entry.setText("")
                                showSuccessDialog(result.message)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(result.message, this@OTPVerificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.something_went_wrong)), this@OTPVerificationActivity)

                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this,getString(R.string.err_network_response)), this)

        }
    }

    /**
     *
     * @return call the service
     */
    private fun sendOTP(otpType: String): Observable<CommonModel> {
        val params = HashMap<String, String>()
        val apiService = APIServices()

        // Branches on the otpType parameter rather than the field. Both callers pass otpVia, so
        // the result is the same.
        if (otpType == "email") {
            params["otp_via"] = "email"
            params["email"] = email
            params["otptype"] = "signup"
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = mobileNumber
            params["otptype"] = "signup"
        }
        return apiService.apiInterface.getOTP(params)
    }

    /**
     * Shows the server message; finishes the screen with RESULT_OK when isFinish is true
     */
    private fun alertSuccess(message: String, isFinish: Boolean) {
        // Shared by the resend paths (isFinish false) and the change password success (isFinish
        // true).
        val alertDialog = AlertDialog.Builder(this@OTPVerificationActivity, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        // Not cancelable, so the screen can be left or closed only through OK or the toolbar.
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@OTPVerificationActivity,getString( R.string.ok)),
                DialogInterface.OnClickListener { _, _ ->
                    alertDialog.dismiss()
                    if (isFinish) {
                        val intent = Intent()
                        // Sets RESULT_OK with an empty intent. The caller gets only the result
                        // code, with no extras.
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                })
        alertDialog.show()
    }

    /**
     * Shows the successful attemtp of the processs
     *
     * @param message
     */
    private fun showSuccessDialog(message: String) {
        // Like alertSuccess with isFinish false: OK only dismisses the dialog.
        val dialog = AlertDialog.Builder(this@OTPVerificationActivity, R.style.AlertDialogStyle).create()
        dialog.setTitle(getString(R.string.app_name))
        dialog.setCancelable(false)
        dialog.setMessage(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@OTPVerificationActivity,getString(R.string.ok)),
                DialogInterface.OnClickListener { _, _ -> dialog.dismiss() })
        dialog.show()
    }

    /**
     * Sets back button with activity name for navigating back to last activity
     */
    fun setNavigationHomeAsUp() {
        // The built-in title is hidden because common_toolbar_title shows the localized title. The
        // home button shows the back_arrow drawable.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button hides the keyboard and closes the screen with no result set.
        if (item.itemId == android.R.id.home) {
            KneebuUtils.hideKeyboard(this@OTPVerificationActivity,btn_submit)
            finish()
        }
        // Returns the superclass result even after handling home.
        return super.onOptionsItemSelected(item)
    }

    /**
     * EventBus calls this for every FragmentActivityMessage posted while the screen is registered.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Compared with refresh_language as resolved for the current locale. Any other message is
        // ignored.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            //bind views
            initViews()

        }

    }

    /**
     * Unregisters from GlobalBus so the bus stops delivering events to this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        GlobalBus.bus.unregister(this)
    }
}
