/*
 * Stateless singleton dialog button listener whose onClick ignores every click.
 */
package com.welletix.provider.fragments

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // no-op
    }
}
