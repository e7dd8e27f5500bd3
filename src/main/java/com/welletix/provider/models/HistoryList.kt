/*
 * Groups a list of TimeSlotHistory entries under one workingDate string.
 */
package com.welletix.provider.models

data class HistoryList(
    val workingDate: String,
    val timeSlot: ArrayList<TimeSlotHistory>
)
