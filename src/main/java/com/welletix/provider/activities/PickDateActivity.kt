/*
 * Sets up an availability screen with two parts: a four-column grid of 24 hour slots, and a
 * calendar limited to a three-day window starting today. onCreate builds the toolbar, fills the
 * hour list and configures the calendar in one pass. No code here links the hour grid to the
 * calendar. The back arrow hides the keyboard and finishes the activity.
 */
package com.welletix.provider.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.rennevan.boater.adapter.HourAdapter
import com.rennevan.boater.beans.Hours
import com.rennevan.boater.beans.Type
import com.welletix.provider.R
import com.welletix.provider.utils.ItemDecorationAlbumColumns
import com.welletix.provider.utils.KneebuUtils
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.text.DecimalFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_select_availablity.*
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

class PickDateActivity : BaseActivity() {
    /**
     * Passed unchanged to both KneebuUtils date helpers, so the minimum and maximum dates are
     * computed against the same value.
     */
    private var timeZone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_availablity)

        toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this, this.getString(R.string.select_availability))


        txtDone.visibility = View.VISIBLE

        rvDayHours.setNestedScrollingEnabled(false);
        rvDayHours.setLayoutManager(GridLayoutManager(this, 4));
        rvDayHours.addItemDecoration(ItemDecorationAlbumColumns(resources.getDimensionPixelSize(R.dimen._12sdp), 4));
        val hourList = arrayListOf<Hours>()
        val format = DecimalFormat("00")
        // Builds one label per hour from 0 to 23, each padded to two digits; for example, x = 7
        // gives "07:00". Every slot starts as Type.Greyed.
        for (x in 0 until 24) {
            hourList.add(Hours(if (x > 0) (format.format(x) + ":00") else "00:00", Type.Greyed))
        }
        val adapter = HourAdapter(this, hourList)
        rvDayHours.setAdapter(adapter)

        // Selectable range runs from today to two days ahead
        var lastDayCalendar: Calendar = KneebuUtils.getTodayCalendar(timeZone)
        // Adding 2 to DATE rolls over month and year ends; for example, Dec 31 becomes Jan 2 of
        // the next year.
        lastDayCalendar.add(Calendar.DATE, 2)
        // Calendar.MONTH is zero-based while LocalDate expects 1 to 12, hence the + 1; for
        // example, a Calendar month of 1 becomes February.
        val lastDay = CalendarDay.from(LocalDate.of(lastDayCalendar.get(Calendar.YEAR), lastDayCalendar.get(Calendar.MONTH) + 1, lastDayCalendar.get(Calendar.DATE)))


        calendarViewHourly.state()
                .edit()
                .setMinimumDate(KneebuUtils.getTodayCal(timeZone))
                .setMaximumDate(lastDay)
                .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .commit()

        calendarViewHourly.setOnDateChangedListener { widget, date, selected -> }


    }

    private fun setNavigationHomeAsUp() {
        //enable back button
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this, calendarViewHourly)
                finish()
            }
        }
        // The super call still runs after finish(), and its result is returned for every item.
        return super.onOptionsItemSelected(item)
    }
}
