/*
 * Builds a full-width dialog at the bottom of the screen that asks for the current password, sends
 * it to the server and, on success, opens a fragment in the host activity. The init block creates
 * the window, binds the views and wires the listeners. A caller then uses showDialog to display
 * it. Submit runs isValidate, then doVerifyCurrentPW, which subscribes to the verifiyPW request
 * and replaces R.id.frameContainer when the status is AppConstants.SUCCESS. The activity must be a
 * DrawerActivity, because submit casts it.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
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
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.fragments.ShowAccountInfo
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.AsteriskPasswordTransformationMethod
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Objects

/**
 * The fragment argument sets where a successful check leads. The activity is cast to
 * DrawerActivity only on submit, so any other Activity type throws ClassCastException at that
 * moment, not at construction.
 */
class VerificationAccountDialog(internal var activity: Activity, var fragment: Fragment) {
    private lateinit var txtVerificationTitle: AppCompatTextView
    private lateinit var txtCurrentPassword: AppCompatTextView
    private lateinit var etPassword: AppCompatEditText
    private lateinit var btn_verification: TextView
    private var dialog: Dialog

    init {
        dialog = Dialog(activity, R.style.DialogSlideAnim)
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException, so this order must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        Objects.requireNonNull(dialog.window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_verification)
        // A transparent background, bottom gravity and MATCH_PARENT width together let the
        // layout's own shape show as a panel docked to the bottom edge.
        Objects.requireNonNull(dialog.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Objects.requireNonNull(dialog.window).setGravity(Gravity.BOTTOM)
        Objects.requireNonNull(dialog.window).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        txtVerificationTitle = dialog.findViewById(R.id.txt_verification_title)
        txtCurrentPassword = dialog.findViewById(R.id.txt_enter_current_pass)
        etPassword = dialog.findViewById(R.id.et_current_pass)
        btn_verification = dialog.findViewById(R.id.btn_verification)

        txtVerificationTitle.text = KneebuUtils.getString(activity, activity.getString(R.string.verification))
        txtCurrentPassword.text = KneebuUtils.getString(activity, activity.getString(R.string.enter_current_pass))
        etPassword.hint = KneebuUtils.getString(activity, activity.getString(R.string.val_enter_current_password))
        btn_verification.text = KneebuUtils.getString(activity, activity.getString(R.string.submit))

        etPassword.transformationMethod = AsteriskPasswordTransformationMethod()
        // Strip any spaces typed into the password field
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Example: typing "ab c" gives trim = "abc", so the field is rewritten and the cursor
            // moved to its end. The setText call fires this watcher again, but then the text
            // equals trim, so it does not loop.
            override fun afterTextChanged(editable: Editable?) {
                val trim = editable.toString().replace(" ", "")
                if (editable.toString() != trim) {
                    etPassword.setText(trim)
                    etPassword.setSelection(trim.length)
                }
            }
        })

        // A click with an empty field only shows the field error. The network call starts only
        // after validation passes.
        btn_verification.setOnClickListener {
            if (isValidate()) {
                KneebuUtils.hideKeyboard(activity, btn_verification)
                doVerifyCurrentPW(activity as DrawerActivity)
            }
        }
    }

    /**
     * Online, the dialog stays open until the server reports success, so a wrong password can be
     * retried. Offline, the dialog is closed and a snackbar explains the network error.
     */
    private fun doVerifyCurrentPW(drawerActivity: DrawerActivity) {
        if (Connectivity.isConnected(drawerActivity)) {
            KneebuUtils.showProgressDialog(drawerActivity, drawerActivity, true)
            // The request runs on the io scheduler, and results come back on the main thread,
            // because the handlers below touch views and fragment transactions.
            verifiyPW()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { commonModel: CommonModel? ->
                                run {
                                    if (commonModel != null) {
                                        if (commonModel.status == AppConstants.SUCCESS) {
                                            KneebuUtils.dismissProgressDialog()
                                            if (dialog != null) {
                                                dialog!!.dismiss()
                                            }
                                            // With a ShowAccountInfo target, a fresh instance is
                                            // created and given screen_from =
                                            // "from_settings_screen". Any other target is reused
                                            // as passed, with an empty Bundle. Both paths add to
                                            // the back stack, so Back returns to the previous
                                            // screen.
                                            if (fragment is ShowAccountInfo) {
                                                val fragment = ShowAccountInfo()
                                                val bundle = Bundle()
                                                bundle.putString("screen_from", "from_settings_screen")
                                                fragment.arguments = bundle
                                                val ft = drawerActivity.supportFragmentManager.beginTransaction()
                                                ft.addToBackStack(null)
                                                ft.replace(R.id.frameContainer, fragment).commit()
                                            } else {
                                                fragment.arguments = Bundle()
                                                val ft = drawerActivity.supportFragmentManager.beginTransaction()
                                                ft.addToBackStack(null)
                                                ft.replace(R.id.frameContainer, fragment).commit()
                                            }
                                        } else {
                                            // A non-success status keeps the dialog open and shows
                                            // the server's message as the field error.
                                            KneebuUtils.dismissProgressDialog()
                                            etPassword.error = commonModel.message
                                        }
                                    }
                                }
                            },
                            { throwable: Throwable? ->
                                KneebuUtils.dismissProgressDialog()
                                // Any thrown error, such as a network or parsing failure, hides
                                // the progress dialog, logs under the tag "error" and shows a
                                // generic snackbar.
                                Log.e("error", throwable.toString())
                                KneebuUtils.showSnackBar(KneebuUtils.getString(drawerActivity, drawerActivity.getString(R.string.something_went_wrong)), drawerActivity)
                            })
        } else {
            KneebuUtils.hideKeyboard(drawerActivity, btn_verification)
            if (dialog != null) {
                dialog.dismiss()
            }
            KneebuUtils.showSnackBar(KneebuUtils.getString(drawerActivity, drawerActivity.getString(R.string.err_network_response)), drawerActivity)
        }
    }

    private fun verifiyPW(): Observable<CommonModel> {
        // Spaces are already removed by the watcher. trim also drops other leading or trailing
        // characters at or below the space character.
        return APIServices().apiInterface.verifyCurrentPW(etPassword.text.toString().trim())
    }

    /**
     * Construction alone shows nothing, so callers must call this after creating the object.
     */
    fun showDialog() {
        dialog.show()
    }

    /**
     * Only an empty field fails. It then gets an error message and takes focus, so the user sees
     * where to type.
     */
    private fun isValidate(): Boolean {
        var isValidate = true
        when {
            TextUtils.isEmpty(etPassword.text.toString()) -> {
                isValidate = false
                etPassword.error = KneebuUtils.getString(activity, activity.getString(R.string.enter_current_password))
                etPassword.requestFocus()
            }
        }
        return isValidate
    }
}
