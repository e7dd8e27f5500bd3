/*
 * Holds a country's id, name, code, currency and calling code, all read-only.
 */
package com.welletix.provider.models

class CountryCodeData(val id: Int, val name: String, val code: String, val currency: String, val callingCode :String )
