/*
 * Holds AddressComponent entries plus a formatted address; both fields are var.
 */
package com.welletix.provider.models

data class Result(
    var address_components: List<AddressComponent>,
    var formatted_address: String)
