package com.welletix.provider.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.DateFormat
import com.welletix.provider.utils.KneebuUtils
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.BankAccount
import com.stripe.android.model.Token
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UpdateAccountDetailsActivity : AppCompatActivity() {

    private var dateFrom: Date = Date()
    private var fromDateMilliSecond: Long = 0
    private lateinit var datePickerDialog: DatePickerDialog
    private var bankAccToken: String = ""
    private var mYear: Int = Calendar.getInstance().get(Calendar.YEAR)
    private var mMonth: Int = Calendar.getInstance().get(Calendar.MONTH)
    private var mDay: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    /*ids*/
    private lateinit var toolbar_owner: Toolbar
    private lateinit var et_bank_acc_no: AppCompatEditText
    private lateinit var et_rounting_no: AppCompatEditText
    private lateinit var et_country_name: AppCompatEditText
    private lateinit var et_currency_name: AppCompatEditText
    private lateinit var et_dob: AppCompatEditText
    private lateinit var btn_save_account_detail: AppCompatButton
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_account_details)
        initView()
        initToolBar()
        initListner()

    }

    private fun initView() {
        toolbar_owner = findViewById(R.id.toolbar_owner)
        et_bank_acc_no = findViewById(R.id.et_bank_acc_no)
        et_rounting_no = findViewById(R.id.et_rounting_no)
        et_country_name = findViewById(R.id.et_country_name)
        et_currency_name = findViewById(R.id.et_currency_name)
        et_dob = findViewById(R.id.et_dob)
        btn_save_account_detail = findViewById(R.id.btn_save_account_detail)


        sharedPreferences = KneebuProviderApplication.getPref()

    }

    private fun initToolBar() {
        setSupportActionBar(toolbar_owner)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setTitle(R.string.add_bank_details)

    }

    private fun initListner() {
        et_dob.setOnClickListener(DobClickListener())
        btn_save_account_detail.setOnClickListener(SaveClickListener())

    }

    private inner class DobClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, et_dob)
            // A new dialog is built on every tap, opening at the mYear/mMonth/mDay captured when
            // the activity was created, not at the last picked date.
            datePickerDialog = DatePickerDialog(this@UpdateAccountDetailsActivity, R.style.datepicker,
                DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->

                    val sdf = SimpleDateFormat(DateFormat.MM_DD_YYYY)
                    val dateFormat = SimpleDateFormat(DateFormat.DD_M_YYYY)
                    // DatePicker months are 0-based, so 1 is added before parsing; picking 5 March
                    // 2000 arrives as month 2 and parses from "5/3/2000".
                    dateFrom = dateFormat.parse(day.toString() + "/" + (month + 1).toString() + "/" + year.toString())
                    // Keeps the picked date as epoch milliseconds alongside the Date; both are
                    // overwritten on every new pick.
                    fromDateMilliSecond = dateFrom.time
                    // The field shows the date reformatted through MM_DD_YYYY, not the day/month
                    // string used for parsing.
                    et_dob.setText(sdf.format(dateFrom))

                }, mYear, mMonth, mDay)

            // the user must be at least 18 years old
            val calendar = Calendar.getInstance()
            // Subtracting 18 years from now sets the latest selectable birth date; on 10 June of a
            // given year the limit is 10 June eighteen years earlier.
            calendar.add(Calendar.YEAR, -18)
            // maxDate must be set before show() so the picker opens with the limit applied.
            datePickerDialog.datePicker.maxDate = calendar.timeInMillis
            datePickerDialog.show()

        }

    }

    private inner class SaveClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, btn_save_account_detail)
            // Nothing is sent to Stripe unless every field is non-empty after trimming.
            if (isValidate()) {
               if (Connectivity.isConnected(this@UpdateAccountDetailsActivity)) {
                   // The progress dialog opened here is dismissed in both Stripe callbacks.
                   KneebuUtils.showProgressDialog(this@UpdateAccountDetailsActivity, this@UpdateAccountDetailsActivity,false)
                   val stripe=Stripe(this@UpdateAccountDetailsActivity, "YOUR_STRIPE_PUBLISHABLE_KEY");
                   // BankAccount takes account number, country, currency and routing number in
                   // that order; swapping arguments sends the wrong values.
                   var  bankAccountParams = BankAccount(et_bank_acc_no.text.toString().trim(), et_country_name.text.toString().trim(), et_currency_name.text.toString().trim(), et_rounting_no.text.toString().trim());
                   stripe.createBankAccountToken(bankAccountParams, object : TokenCallback {
                       override fun onSuccess(token: Token?) {
                           KneebuUtils.dismissProgressDialog()
                           // The token id is stored before the web service call, which reads
                           // bankAccToken.
                           bankAccToken = token!!.id.toString()
                           updateBankDetailsWS()
                       }

                       override fun onError(error: Exception?) {
                           KneebuUtils.dismissProgressDialog()
                           Log.d("onError", error.toString())
                           // Any Stripe tokenisation failure is shown to the user as invalid bank
                           // details; the exception itself is only logged.
                           KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.invalid_bank_details)), this@UpdateAccountDetailsActivity)
                       }
                   })
                } else
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.err_network_response)), this@UpdateAccountDetailsActivity)
            }
        }
    }

    /*validation..*/
    private fun isValidate(): Boolean {
        // Checks run in field order and stop at the first empty one, so only that field gets an
        // error.
        if (et_bank_acc_no.text.toString().trim().isEmpty())
            return setErrorMessage("", et_bank_acc_no)
        if (et_rounting_no.text.toString().trim().isEmpty())
            return setErrorMessage("", et_rounting_no)
        if (et_country_name.text.toString().trim().isEmpty())
            return setErrorMessage("", et_country_name)
        if (et_currency_name.text.toString().trim().isEmpty())
            return setErrorMessage("", et_currency_name)
        if (et_dob.text.toString().trim().isEmpty())
            return setErrorMessage("", et_dob)
        return true
    }

    private fun updateBankDetailsWS() {
        if (Connectivity.isConnected(this))
            // The flag passed to the API is true unless site_mode equals "1", compared ignoring
            // case.
            setCompositeDisposable(updateBankDetailsApi(!sharedPreferences.site_mode.equals("1",true)).subscribe(BankUpdateConsumer(),ErrorThrowableConsumer()));
        else KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.err_network_response)), this)
    }

    /**
     * A null response does nothing, so the progress dialog stays open in that case.
     */
    private inner class BankUpdateConsumer : Consumer<CommonModel> {
        override fun accept(t: CommonModel?) {
            if (null != t)
                if (t.status == 200) {
                    KneebuUtils.dismissProgressDialog()
                    // The stored user is reloaded and marked as having a bank account pending
                    // approval, then saved back.
                    val pref: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                    pref.stripe_bank_flag = "1"
                    pref.stripe_bank_approved = "0"
                    KneebuProviderApplication.loginUser(pref, sharedPreferences, true)
                    // Clearing this flag stops the background-check message dialog from being
                    // shown for now.
                    KneebuProviderApplication.getPref().edit().putBoolean("show_bg_check_msg_dialog",false)
                        .apply()
                    val dialog=AlertDialog.Builder(this@UpdateAccountDetailsActivity,R.style.AlertDialogStyle).create()
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(t.message)
                    // Not cancelable, so the only way out is OK, which always sets RESULT_OK
                    // before leaving.
                    dialog.setCancelable(false)
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@UpdateAccountDetailsActivity,
                        getString(R.string.ok)),object : DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            this@UpdateAccountDetailsActivity.setResult(Activity.RESULT_OK)
                            dialog.dismiss()
                            // Leaving through onBackPressed returns RESULT_OK to the caller set
                            // just above.
                            this@UpdateAccountDetailsActivity.onBackPressed()
                        }
                    })
                    dialog.show()
                    // The window exists only after show(), so the width is set afterwards; 90% of
                    // a 1080-pixel screen gives 972 pixels.
                    val window=dialog.window
                    if(window!=null){
                        window.setLayout((KneebuUtils.getScreenWidth(this@UpdateAccountDetailsActivity)* 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                } else {
                    // Non-200 statuses dismiss the progress dialog and show the server message
                    // without changing stored user data.
                    KneebuUtils.dismissProgressDialog()
                    KneebuUtils.showSnackBar(t.message, this@UpdateAccountDetailsActivity)
                }
        }
    }
}
