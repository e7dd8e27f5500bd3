/*
 * Plain class, so no generated equals or copy; every field defaults to empty.
 */
package com.welletix.provider.models

class UserCurrencyData(var country: String = "", var state: String = "" , var currency_code: String = "", var currency_symbol: String = "",var country_name_code:String = "")
