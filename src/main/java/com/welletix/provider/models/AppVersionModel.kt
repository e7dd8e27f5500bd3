/*
 * Wraps a Versions payload with a message string and an integer status.
 */
package com.welletix.provider.models

data class AppVersionModel(
  val message: String,
  val status: Int,
  val data: Versions
)
