/*
 * Closes the given alert dialog and the shared progress dialog when any of its buttons is pressed.
 */
package com.welletix.provider.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.welletix.provider.utils.KneebuUtils

internal class DialogDismissListener(private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        alertDialog.dismiss()
        KneebuUtils.dismissProgressDialog()
    }

}
