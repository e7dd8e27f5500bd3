/*
 * Pairs a list of TransList entries with a separate last_id integer.
 */
package com.welletix.provider.models

data class TransHistoryData
    (val list: List<TransList>,
     val last_id: Int)
