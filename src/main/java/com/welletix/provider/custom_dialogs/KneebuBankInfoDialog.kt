/*
 * Shows a fixed question-and-answer message in a centred white dialog that can be closed only with
 * its OK button. The constructor fills the three text views through KneebuUtils.getString and
 * sizes the window. showDialog just displays the dialog.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.provider.R
import com.welletix.provider.utils.KneebuUtils

class KneebuBankInfoDialog(context: Context, activity: Activity) {
    internal var context: Context
    var activity: Activity
    private var dialog: Dialog? = null

    private lateinit var txtQuestion: AppCompatTextView
    private lateinit var txtAnswer: AppCompatTextView
    private lateinit var txtOk: AppCompatTextView

    init {
        this.context = context
        this.activity = activity
        dialog = Dialog(this.context, R.style.DialogSlideAnim)
        this.dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The dialog is not cancelable, so Back and touches outside it are ignored. The OK
        // listener below is the only way this class closes it.
        this.dialog!!.setCancelable(false)
        this.dialog!!.setContentView(R.layout.dialog_bank_detail_info)

        this.txtQuestion = this.dialog!!.findViewById(R.id.txt_question)
        this.txtAnswer = this.dialog!!.findViewById(R.id.txt_answer)
        this.txtOk = this.dialog!!.findViewById(R.id.txt_ok)

        txtQuestion.setText(
            KneebuUtils.getString(this.activity, this.activity.getString(R.string.is_it_safe_to_provide))
        )
        txtAnswer.setText(
            KneebuUtils.getString(this.activity, this.activity.getString(R.string.the_info_collected))
        )
        txtOk.setText(
            KneebuUtils.getString(this.activity, this.activity.getString(R.string.ok))
        )

        // An opaque white background replaces the window's default drawable, unlike the
        // transparent background the other two dialogs use.
        this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        this.dialog!!.window!!.setGravity(Gravity.CENTER)
        // The width is 90% of getScreenWidth, truncated by toInt. For example, 1080 gives 972, and
        // 1079 gives 971.1, which is cut to 971. The height follows the content.
        this.dialog!!.window!!.setLayout(
            (KneebuUtils.getScreenWidth(this.activity) * 0.9f).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        txtOk.setOnClickListener {
            dialog!!.dismiss()
        }
    }

    fun showDialog() {
        dialog!!.show()
    }

}
