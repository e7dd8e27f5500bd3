/*
 * Shows a bottom-anchored dialog that asks for the current password, checks it with the server
 * and, on success, opens EditProfileFragment. The constructor builds the window, fills in the
 * labels and wires the listeners, but nothing is visible until showDialog is called. A submit tap
 * runs isValidate, then doVerifyCurrentPW, which subscribes to the request from verifiyPW on the
 * io scheduler and handles the result on the main thread. The isFingerPrint value is not used in
 * the check itself and is only passed on to the fragment as its "authViaFingerPrint" argument.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.fragments.EditProfileFragment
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

/**
 * The context must be a DrawerActivity, because the submit handler casts it to one and would throw
 * ClassCastException otherwise.
 */
class VerificationDialog internal constructor(var activity: Activity, internal var context: Context, var isFingerPrint: String) {
    private var dialog: Dialog? = null
    private lateinit var txtVerificationTitle: AppCompatTextView
    private lateinit var txtCurrentPassword: AppCompatTextView
    private lateinit var etPassword: AppCompatEditText
    private lateinit var btn_verification: AppCompatButton

    init {
        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the soft keyboard from opening on its own when the dialog appears.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_verification)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Together with the transparent background and MATCH_PARENT width, this makes the dialog a
        // full-width sheet pinned to the bottom of the screen.
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)


        txtVerificationTitle = dialog!!.findViewById(R.id.txt_verification_title)
        txtCurrentPassword = dialog!!.findViewById(R.id.txt_enter_current_pass)
        etPassword = dialog!!.findViewById(R.id.et_current_pass)
        etPassword.transformationMethod = AsteriskPasswordTransformationMethod()
        btn_verification = dialog!!.findViewById(R.id.btn_verification)
        txtVerificationTitle.text = KneebuUtils.getString(this.activity, this.activity.getString(R.string.verification))
        txtCurrentPassword.text = KneebuUtils.getString(this.activity, this.activity.getString(R.string.enter_current_pass))
        etPassword.hint = KneebuUtils.getString(this.activity, this.activity.getString(R.string.val_enter_current_password))
        btn_verification.text = KneebuUtils.getString(this.activity, this.activity.getString(R.string.submit))

        // Strip spaces from the password as it is typed
        etPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Example: typing "ab c" leaves "abc" with the cursor moved to index 3. setText fires
            // this method again, but the second pass finds no spaces, so it does not loop.
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString()
                val result = value.replace(" ", "")
                if (s.toString() != result) {
                    etPassword.setText(result)
                    etPassword.setSelection(result.length)
                }
            }
        })

        btn_verification.setOnClickListener {
            if (isValidate()) {
                KneebuUtils.hideKeyboard(context, btn_verification)
                // Validation runs first, so no request is sent for an empty field.
                doVerifyCurrentPW(context as DrawerActivity)
            }
        }

    }

    private fun doVerifyCurrentPW(activity: DrawerActivity) {
        // When offline, no request is made: the dialog closes and a network error snackbar is
        // shown instead.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity, context, true)
            verifiyPW()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { commonModel: CommonModel? ->
                        if (commonModel != null) {
                            // Success means the server status equals AppConstants.SUCCESS. Any
                            // other status counts as a wrong password.
                            if (commonModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                dialog?.dismiss()

                                val editProfileFragment = EditProfileFragment()
                                val args = Bundle()
                                // EditProfileFragment reads this value under the key
                                // "authViaFingerPrint", so the key must match on both sides.
                                args.putString("authViaFingerPrint", isFingerPrint)
                                editProfileFragment.arguments = args
                                // Because the transaction is added to the back stack, pressing
                                // back returns from the edit screen to the previous screen in
                                // frameContainer.
                                activity
                                        .supportFragmentManager
                                        ?.beginTransaction()
                                        ?.addToBackStack(null)
                                        ?.replace(R.id.frameContainer, editProfileFragment)
                                        ?.commit()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                // The dialog stays open with the server's message shown on the
                                // field, so the user can correct the password and submit again.
                                etPassword.error = commonModel.message
                            }
                        }
                    }, Consumer { throwable: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        // Request or parsing failures only hide the progress dialog and show a
                        // generic snackbar. The dialog stays open.
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(context.getString(R.string.something_went_wrong), activity)
                    })
        } else {
            KneebuUtils.hideKeyboard(context, btn_verification)
            dialog?.dismiss()
            KneebuUtils.showSnackBar(context.getString(R.string.err_network_response), activity)
        }
    }

    private fun verifiyPW(): Observable<CommonModel> {
        // The watcher has already removed spaces; trim also drops other leading or trailing
        // whitespace, such as tabs, before the password is sent.
        return APIServices().apiInterface.verifyCurrentPW(etPassword.text.toString().trim())
    }

    fun showDialog() {
        // The dialog is created in init, so it is never null here.
        dialog!!.show()
    }

    private fun isValidate(): Boolean {
        var flag = true
        // Since the watcher removes spaces, input made only of spaces becomes empty and is
        // rejected here with a prompt and focus on the field.
        if (TextUtils.isEmpty(etPassword.text.toString())) {
            etPassword.error = KneebuUtils.getString(this.activity, context.getString(R.string.enter_current_password))
            etPassword.requestFocus()
            return false
        }
        return flag
    }
}
