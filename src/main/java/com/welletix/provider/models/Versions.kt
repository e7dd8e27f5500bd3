/*
 * Pairs a mutable java.util.ArrayList of AppVersioning entries with one url string.
 */
package com.welletix.provider.models

import java.util.ArrayList

data class Versions(
    val version: ArrayList<AppVersioning>,
    val url: String
)
