// Stands in for material-calendarview 2.x's MaterialCalendarView (only 1.4.3 is served), built on the
// platform CalendarView: a day range, the first day of the week and a listener for the picked day.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.CalendarView
import android.widget.FrameLayout
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import java.util.Calendar

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val calendarView = CalendarView(context)
    /**
     * The first day of the week starts as Sunday here, where the library's default follows the
     * locale.
     */
    private var state = State(null, null, DayOfWeek.SUNDAY)

    init {
        addView(calendarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun state(): State = state

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        // Every pick reports selected as true, while the library passes false when a day is
        // deselected.
        calendarView.setOnDateChangeListener(if (listener == null) null else
            CalendarView.OnDateChangeListener { _, year, month, day ->
                listener.onDateSelected(this, CalendarDay.from(LocalDate.of(year, month + 1, day)), true)
            })
    }

    private fun applyState(newState: State) {
        state = newState
        // The platform counts days of the week from Sunday = 1, threeten from Monday = 1.
        calendarView.firstDayOfWeek = newState.firstDayOfWeek.value % 7 + 1
        // A null bound keeps the platform view's earlier limit, while the library treats null as
        // no limit.
        newState.minimumDate?.let { calendarView.minDate = millisOf(it) }
        newState.maximumDate?.let { calendarView.maxDate = millisOf(it) }
    }

    private fun millisOf(day: CalendarDay): Long {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(day.date.year, day.date.monthValue - 1, day.date.dayOfMonth)
        return calendar.timeInMillis
    }

    inner class State internal constructor(
        internal val minimumDate: CalendarDay?,
        internal val maximumDate: CalendarDay?,
        internal val firstDayOfWeek: DayOfWeek
    ) {
        fun edit(): StateBuilder = StateBuilder(this)
    }

    inner class StateBuilder internal constructor(from: State) {
        private var minimumDate = from.minimumDate
        private var maximumDate = from.maximumDate
        private var firstDayOfWeek = from.firstDayOfWeek

        fun setMinimumDate(day: CalendarDay?): StateBuilder = apply { minimumDate = day }

        fun setMaximumDate(day: CalendarDay?): StateBuilder = apply { maximumDate = day }

        fun setFirstDayOfWeek(day: DayOfWeek): StateBuilder = apply { firstDayOfWeek = day }

        fun commit() = applyState(State(minimumDate, maximumDate, firstDayOfWeek))
    }

    fun interface OnDateSelectedListener {
        fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
    }
}
