/*
 * Holds a string status, a Result and htmlAttributions typed as List<Any>, all declared as mutable
 * properties.
 */
package com.welletix.provider.models

data class GooglePlaceApiModel(
    var status: String,
    var result: Result,

    var htmlAttributions: List<Any>
)
