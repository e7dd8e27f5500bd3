/*
 * Carries a single task_status string and is compared field by field as a data class.
 */
package com.welletix.provider.models

data class GetStatus(
    val task_status: String
)
