/*
 * Wraps a GetStatus payload with a message string and an integer status, in the same shape as the
 * other response models.
 */
package com.welletix.provider.models

data class AutoStartStatusModel(
  val message: String,
  val status: Int,
  val data: GetStatus
)
