package com.welletix.provider.models

/**
 * One completed request, or one finished session of a recurring request, as a CompleteList.
 */
data class GetCompleteListModel(
    val `data`: CompleteList,
    val message: String,
    val status: Int
)
