/*
 * Holds a list of per-category earnings plus the overall total, kept as text.
 */
package com.welletix.provider.models

data class EarningData(
    val list: List<EarningList>,
    val total_earning: String
)
