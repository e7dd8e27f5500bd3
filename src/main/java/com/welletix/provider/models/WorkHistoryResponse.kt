/*
 * Wraps WorkHistory with message and status, the same shape as TransHistoryModel.
 */
package com.welletix.provider.models

data class WorkHistoryResponse(
        val `data`: WorkHistory,
        val message: String,
        val status: Int
)
