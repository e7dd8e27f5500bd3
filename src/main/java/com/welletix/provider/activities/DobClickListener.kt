/*
 * Opens a date-of-birth picker for AccountDetailActivity. The picker starts at the activity's
 * mYear, mMonth and mDay and hands the chosen date to DobDateSetListener, which gets this listener
 * to reach the activity.
 */
package com.welletix.provider.activities

import android.app.DatePickerDialog
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.welletix.provider.R
import com.welletix.provider.utils.KneebuUtils
import java.util.Calendar

internal class DobClickListener(val activity: AccountDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        // Hides the keyboard from et_dob before the dialog opens.
        KneebuUtils.hideKeyboard(activity, activity.findViewById<AppCompatEditText>(R.id.et_dob))

        activity.datePickerDialog = DatePickerDialog(activity, R.style.datepicker,
                DobDateSetListener(this), activity.mYear, activity.mMonth, activity.mDay)

        // Latest selectable date of birth is 18 years ago
        val mCalender = Calendar.getInstance()
        // The limit is the current moment minus 18 years, including the time of day.
        mCalender.add(Calendar.YEAR, -18)
        activity.datePickerDialog.datePicker.maxDate = mCalender.timeInMillis
        activity.datePickerDialog.show()
    }

}
