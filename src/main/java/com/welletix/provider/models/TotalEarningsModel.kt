/*
 * Wraps an EarningData payload together with a message and an integer status.
 */
package com.welletix.provider.models

data class TotalEarningsModel
    (val data : EarningData,
     val message: String,
     val status: Int)
