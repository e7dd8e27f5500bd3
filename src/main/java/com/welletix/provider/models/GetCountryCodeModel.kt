/*
 * Country-code response whose defaults keep every field non-null before any assignment.
 */
package com.welletix.provider.models

class GetCountryCodeModel {
    var data: List<CountryCodeData> = arrayListOf()
    var status: Int = 0
    var message: String = ""
}
