/*
 * Immutable address record with coordinates and region codes all held as strings, with value-based
 * equality and copy.
 */
package com.welletix.provider.models

data class SignUpSelAddress
    (val sp_user_id:Int,
     val address:String,
     val latitude:String,
     val longitude:String,
     val postcode:String,
     val city:String,
     val state:String,
     val state_code:String,
     val country:String,
     val u_country_code:String,
     val is_active:String,
     val type:String)
