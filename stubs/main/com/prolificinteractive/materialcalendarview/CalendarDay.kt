// Stands in for material-calendarview 2.x's CalendarDay (only 1.4.3 is served): one day of the calendar.
package com.prolificinteractive.materialcalendarview

import org.threeten.bp.LocalDate

class CalendarDay private constructor(internal val date: LocalDate) {

    companion object {
        @JvmStatic
        fun from(date: LocalDate): CalendarDay = CalendarDay(date)
    }
}
