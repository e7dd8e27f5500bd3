package com.welletix.provider.activities

import android.content.DialogInterface

// Dialog button listener that does nothing
object SignUpShowAlertOnClickListener : DialogInterface.OnClickListener {
  /**
   * Left empty; the dialog still closes on any button press.
   */
  override fun onClick(di: DialogInterface?, i: Int) {

  }
}
