/*
 * Immutable history entry pairing an id with start and end times held as strings.
 */
package com.welletix.provider.models

data class TimeSlotHistory
    (val history_id: Int,
     val starttime: String,
     val endtime: String)
