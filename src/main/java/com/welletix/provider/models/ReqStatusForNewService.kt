/*
 * Pairs a status string with a recurring type string.
 */
package com.welletix.provider.models

data class ReqStatusForNewService(
    val status: String,
    val recurring_type: String
)
