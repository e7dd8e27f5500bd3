/*
 * Builds a bottom-anchored dialog that offers email, text and, where possible, fingerprint
 * options, and reports the tapped option to a listener. Everything is wired in the initializer, so
 * the caller only registers an OnItemClick through setOnItemClick and then calls showDialog. Each
 * option first dismisses the dialog and then passes a string to the listener. Cancel, back and
 * outside taps close the dialog without any callback.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.welletix.provider.R
import com.welletix.provider.utils.KneebuUtils

/**
 * The context supplies resources and the fingerprint manager, while the activity is only passed to
 * KneebuUtils.getString; showFingerPrint is read once, during initialization.
 */
class OTPSelectorDialog(internal var context: Context, internal var activity: Activity, showFingerPrint: Boolean) {

    private var dialog: Dialog? = null

    /**
     * Stays null until setOnItemClick is called, so a tap before that just closes the dialog.
     */
    private var onItemClick: OnItemClick? = null

    private lateinit var txtOtpDialog: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvText: TextView
    private lateinit var tvFingerprint: TextView
    private lateinit var tvCancel: TextView
    private lateinit var viewFingerprint: View

    init {
        dialog = Dialog(context, R.style.DialogSlideAnim)
        // The title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_otp)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        txtOtpDialog = dialog!!.findViewById(R.id.txt_otp_title)
        tvEmail = dialog!!.findViewById(R.id.tv_email)
        tvText = dialog!!.findViewById(R.id.tv_text)
        tvFingerprint = dialog!!.findViewById(R.id.tv_fingerprint)
        viewFingerprint = dialog!!.findViewById(R.id.view_fingerprint)
        tvCancel = dialog!!.findViewById(R.id.tv_cancel)

        txtOtpDialog.text = KneebuUtils.getString(activity, context.getString(R.string.send_my_6_digit))
        tvEmail.text = KneebuUtils.getString(activity, context.getString(R.string.email))
        tvText.text = KneebuUtils.getString(activity, context.getString(R.string.text))
        tvFingerprint.text = KneebuUtils.getString(activity, context.getString(R.string.Fingerprint))
        tvCancel.text = KneebuUtils.getString(activity, context.getString(R.string.lbl_cancel))

        tvEmail.setOnClickListener {
            // The dialog is dismissed before the callback, so the listener always runs with the
            // dialog already closed.
            dialog!!.dismiss()
            if (onItemClick != null) {
                // The listener gets the raw email resource string, not the label shown on screen,
                // which has been passed through KneebuUtils.getString.
                onItemClick!!.onItemClick(context.getString(R.string.email))
            }
        }

        tvText.setOnClickListener {
            dialog!!.dismiss()
            if (onItemClick != null) {
                onItemClick!!.onItemClick(context.getString(R.string.text))
            }
        }

        val fingerPrintManager: FingerprintManagerCompat = FingerprintManagerCompat.from(context)
        // Offer fingerprint only when a sensor exists, a finger is enrolled and the caller asked for it
        if (fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints() && showFingerPrint) {
            tvFingerprint.visibility = View.VISIBLE
            // The fingerprint row and its separate view are shown or hidden together.
            viewFingerprint.visibility = View.VISIBLE
        } else {
            tvFingerprint.visibility = View.GONE
            viewFingerprint.visibility = View.GONE
        }

        tvFingerprint.setOnClickListener {
            dialog!!.dismiss()
            if (onItemClick != null) {
                // Unlike email and text, this sends the displayed label, so listeners must compare
                // against the text that KneebuUtils.getString produced.
                onItemClick!!.onItemClick(tvFingerprint.text.toString())
            }
        }

        tvCancel.setOnClickListener { dialog!!.dismiss() }
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    fun showDialog() {
        dialog!!.show()
    }

    interface OnItemClick {
        fun onItemClick(type: String)
    }
}
