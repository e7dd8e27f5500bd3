/*
 * Coordinates with country and state; only latitute is read-only, others reassignable.
 */
package com.welletix.provider.models

data class UserCountryDataModel(val latitute:Double, var longitute:Double, var country_name:String, var state:String)
