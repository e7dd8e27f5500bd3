/*
 * Holds a mutable java.util.ArrayList of HistoryList entries under the field list.
 */
package com.welletix.provider.models

import java.util.ArrayList

data class WorkHistory(
        val list: ArrayList<HistoryList>
)
