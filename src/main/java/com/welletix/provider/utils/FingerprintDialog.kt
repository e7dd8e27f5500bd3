package com.welletix.provider.utils

import android.app.Dialog
import android.content.DialogInterface
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welletix.provider.R

/**
 * Asks for an enrolled fingerprint through the platform FingerprintManager (API 23+) while it is
 * shown. A recognised finger closes it and calls onAuthenticated; a sensor error closes it and
 * calls onError; Cancel or Back calls onCancel. An unrecognised finger may simply try again.
 */
class FingerprintDialog : DialogFragment() {

    interface OnDialogClickListener {
        fun onCancel()
        fun onAuthenticated()
        fun onError()
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * Title and message go into arguments so that a dialog the system recreates still shows
         * them.
         */
        fun newInstance(title: String, message: String, listener: OnDialogClickListener): FingerprintDialog {
            val dialog = FingerprintDialog()
            dialog.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
            dialog.listener = listener
            return dialog
        }
    }

    private var listener: OnDialogClickListener? = null
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setTitle(requireArguments().getString(ARG_TITLE))
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setNegativeButton(R.string.lbl_cancel) { _, _ -> listener?.onCancel() }
            .create()

    /**
     * Back arrives here, while the Cancel button only dismisses, so each path reports onCancel
     * once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    /**
     * Listening runs from resume to pause with a new signal each time, since a cancelled
     * CancellationSignal cannot be reused.
     */
    override fun onResume() {
        super.onResume()
        // Below API 23, or without the service, the dialog still shows but nothing listens for a
        // finger.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val manager = requireContext().getSystemService(FingerprintManager::class.java) ?: return
        val signal = CancellationSignal()
        cancellationSignal = signal
        // With no crypto object, a finger is matched but no key is unlocked.
        manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                // Dismissed without the saved-state check, so a late result cannot throw.
                dismissAllowingStateLoss()
                listener?.onAuthenticated()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                // Our own cancel (the dialog paused or closed) is not an error to report.
                if (signal.isCanceled) return
                dismissAllowingStateLoss()
                listener?.onError()
            }
        }, null)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling makes the platform report an error, which the isCanceled check drops.
        cancellationSignal?.cancel()
        cancellationSignal = null
    }
}
