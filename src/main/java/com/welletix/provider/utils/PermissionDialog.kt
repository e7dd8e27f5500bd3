package com.welletix.provider.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.welletix.provider.R

/**
 * Shown as soon as it is made: tells the user a permission was refused, with OK (callers open the
 * app's settings) and Cancel.
 */
class PermissionDialog(
    context: Context?,
    okListener: DialogInterface.OnClickListener,
    cancelListener: DialogInterface.OnClickListener,
    message: String,
    title: String
) {
    /**
     * A null context throws here. Because the dialog is not cancelable, Back and outside taps do
     * nothing, so the user must press one of the two buttons.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(context!!, R.style.AlertDialogStyle)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, okListener)
        .setNegativeButton(R.string.lbl_cancel, cancelListener)
        .show()

    fun dismiss() {
        dialog.dismiss()
    }
}
