package com.welletix.provider.models

/**
 * One page of service requests of any tab (pending, accepted, recurring, completed).
 */
data class GetPendingReqModel(
    val `data`: PendingData,
    val message: String,
    val status: Int
)
