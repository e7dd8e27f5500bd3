/*
 * Holds an app_type with its min_version and curr_version, all kept as strings rather than
 * numbers.
 */
package com.welletix.provider.models

data class AppVersioning(
  val app_type: String,
  val min_version: String,
  val curr_version: String
)
