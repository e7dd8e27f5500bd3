/*
 * Holds a list of PendingList entries together with an integer last_id.
 */
package com.welletix.provider.models

import java.util.ArrayList

class PendingData(
    val list : ArrayList<PendingList>,
    val last_id : Int
)
