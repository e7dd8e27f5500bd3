/*
 * Takes the picked date and stores it on the activity both as a Date and as milliseconds. It then
 * shows the date in et_dob using the MM_DD_YYYY pattern.
 */
package com.welletix.provider.activities

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatEditText
import com.welletix.provider.R
import com.welletix.provider.utils.DateFormat
import java.text.SimpleDateFormat

internal class DobDateSetListener(val clickListener: DobClickListener) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        val format = SimpleDateFormat(DateFormat.DD_M_YYYY)
        val formatTo = SimpleDateFormat(DateFormat.MM_DD_YYYY)

        // The picker's month is zero-based, so 1 is added: day 5, month index 2, year 1990 builds
        // the string 5/3/1990, which is then parsed with the DD_M_YYYY pattern.
        clickListener.activity.dateFrom = format.parse("" + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year)
        // fromDateMilliSecond is copied from dateFrom right after parsing, so the two always
        // describe the same instant.
        clickListener.activity.fromDateMilliSecond = clickListener.activity.dateFrom.time
        clickListener.activity.findViewById<AppCompatEditText>(R.id.et_dob).setText(formatTo.format(clickListener.activity.dateFrom))

    }

}
